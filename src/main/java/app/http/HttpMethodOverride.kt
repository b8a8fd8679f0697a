package app.http

import com.github.kittinunf.fuel.core.Method as HttpMethod
import java.lang.reflect.Field
import java.net.HttpURLConnection
import java.net.ProtocolException

/**
 * Sets the request method of this connection.
 * PATCH is written by reflection into the connection's `method` field,
 * and also into a wrapped `delegate` connection where one exists.
 */
@Throws(IllegalAccessException::class, ProtocolException::class)
fun HttpURLConnection.forceMethod(method: HttpMethod) {
	when (method) {
		// HttpURLConnection.setRequestMethod throws ProtocolException for PATCH, hence the field
		// write.
		HttpMethod.PATCH -> {
			try {
				// A wrapped connection gets the method first, recursively, so the one actually
				// sending sees it.
				val httpEngineField = javaClass.getDeclaredField("delegate")
				httpEngineField.isAccessible = true
				val delegateUrlConnection: HttpURLConnection? = httpEngineField.get(this) as HttpURLConnection?
				delegateUrlConnection?.forceMethod(method)
			} catch (e: NoSuchFieldException) {
				// No wrapped connection; keep going
			}

			setMethodField(this@forceMethod, this@forceMethod.javaClass, method)
		}
		else -> {
			this@forceMethod.requestMethod = method.value
		}
	}
}

@Throws(IllegalAccessException::class)
private fun setMethodField(connection: HttpURLConnection, clazz: Class<in HttpURLConnection>, method: HttpMethod) {
	try {
		val field: Field = clazz.getDeclaredField("method")
		field.isAccessible = true
		field.set(connection, method.value)
	} catch (e: NoSuchFieldException) {
		// Not declared in this class; try the superclass.
		if (HttpURLConnection::class.java.isAssignableFrom(clazz.getSuperclass())) {
			setMethodField(connection, clazz.superclass, method)
		}
	}
}
