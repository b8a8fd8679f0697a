/*
 * Holds the Application it is built with.
 */
package providers

import android.app.Application

class ContextProvider(val application: Application)
