package app.http

import com.github.kittinunf.fuel.core.Method
import java.lang.reflect.Field
import java.net.HttpURLConnection
import java.net.ProtocolException

/**
 * Sets the request method of this connection.
 * PATCH is written by reflection into the connection's `method` field,
 * and also into a wrapped `delegate` connection where one exists.
 */
@Throws(IllegalAccessException::class, ProtocolException::class)
fun HttpURLConnection.forceMethod(method: Method) {
	when (method) {
		// HttpURLConnection.setRequestMethod throws ProtocolException for PATCH, hence the field
		// write.
		Method.PATCH -> {
			try {
				// A wrapped connection gets the method first, recursively, so the one actually
				// sending sees it.
				val delegateField = javaClass.getDeclaredField("delegate")
				delegateField.isAccessible = true
				val delegateConnection: HttpURLConnection? = delegateField.get(this) as HttpURLConnection?
				delegateConnection?.forceMethod(method)
			} catch (e: NoSuchFieldException) {
				// No wrapped connection; keep going
			}

			setMethodField(this, javaClass, method)
		}
		else -> {
			requestMethod = method.value
		}
	}
}

@Throws(IllegalAccessException::class)
private fun setMethodField(connection: HttpURLConnection, clazz: Class<in HttpURLConnection>, method: Method) {
	try {
		val field: Field = clazz.getDeclaredField("method")
		field.isAccessible = true
		field.set(connection, method.value)
	} catch (e: NoSuchFieldException) {
		// Not declared in this class; try the superclass.
		if (HttpURLConnection::class.java.isAssignableFrom(clazz.superclass)) {
			setMethodField(connection, clazz.superclass, method)
		}
	}
}
