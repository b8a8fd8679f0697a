/*
 * Stores the given Application as its only property.
 */
package providers

import android.app.Application

class ResourceProvider(val application: Application)
