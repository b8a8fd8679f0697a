/*
 * Wraps the Application instance it receives.
 */
package providers

import android.app.Application

class ServiceProvider(val application: Application)
