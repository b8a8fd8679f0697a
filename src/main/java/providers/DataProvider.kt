/*
 * Keeps the Application passed to its constructor.
 */
package providers

import android.app.Application

class DataProvider(val application: Application)
