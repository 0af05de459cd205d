package com.velronia.syncrify.client.web.fe.server;

import com.velronia.syncrify.client.ActivityTracker;
import com.velronia.syncrify.client.web.fe.shared.ScfeException;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the web front end's calls (POST /scfe) with the provider that SyncClientAjaxManager holds. Parameter "call" names
 * one of DefaultSyncClient's public methods, a0, a1, ... are its arguments after the request (a missing one is null).
 * The answer is JSON: a String (for the page changing calls, the next URL for the browser), a boolean, or a list of
 * beans; a ScfeException answers 409 with its message as plain text.
 */
public class SyncClientAjaxServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		DefaultSyncClient provider = SyncClientAjaxManager.getInstance().getProvider();
		Method method = null;
		for (Method candidate : DefaultSyncClient.class.getMethods()) {
			if (candidate.getDeclaringClass() == DefaultSyncClient.class && candidate.getName().equals(req.getParameter("call"))) {
				method = candidate;
			}
		}
		if (provider == null || method == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No such call: " + req.getParameter("call"));
			return;
		}
		ActivityTracker.getInstance().refresh();

		Class<?>[] types = method.getParameterTypes();
		Object[] args = new Object[types.length];
		args[0] = req;
		for (int i = 1; i < types.length; i++) {
			String value = req.getParameter("a" + (i - 1));
			args[i] = types[i] == int.class ? Integer.parseInt(value) : types[i] == boolean.class ? Boolean.parseBoolean(value) : value;
		}

		Object answer;
		try {
			answer = method.invoke(provider, args);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof ScfeException) {
				resp.setStatus(HttpServletResponse.SC_CONFLICT);
				resp.setContentType("text/plain; charset=UTF-8");
				resp.getWriter().write(e.getCause().getMessage());
				return;
			}
			provider.logError("Call " + method.getName() + " failed", e.getCause());
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getCause()));
			return;
		} catch (IllegalAccessException e) {
			throw new IOException(e);
		}

		StringBuilder json = new StringBuilder();
		try {
			appendJson(json, answer);
		} catch (ReflectiveOperationException | IntrospectionException e) {
			throw new IOException(e);
		}
		resp.setContentType("application/json; charset=UTF-8");
		resp.setHeader("Cache-Control", "no-cache");
		resp.getWriter().write(json.toString());
	}

	/** Writes a String, number, boolean, enum, collection or bean (its readable properties) as JSON. */
	private static void appendJson(StringBuilder json, Object value) throws ReflectiveOperationException, IntrospectionException {
		if (value == null || value instanceof Number || value instanceof Boolean) {
			json.append(value);
		} else if (value instanceof String || value instanceof Enum) {
			json.append('"');
			for (char c : value.toString().toCharArray()) {
				if (c == '"' || c == '\\') {
					json.append('\\').append(c);
				} else if (c < 0x20) {
					json.append(String.format("\\u%04x", (int) c));
				} else {
					json.append(c);
				}
			}
			json.append('"');
		} else if (value instanceof Collection) {
			json.append('[');
			for (Object item : (Collection<?>) value) {
				json.append(json.charAt(json.length() - 1) == '[' ? "" : ",");
				appendJson(json, item);
			}
			json.append(']');
		} else {
			json.append('{');
			for (PropertyDescriptor property : Introspector.getBeanInfo(value.getClass(), Object.class).getPropertyDescriptors()) {
				if (property.getReadMethod() != null) {
					json.append(json.charAt(json.length() - 1) == '{' ? "\"" : ",\"").append(property.getName()).append("\":");
					appendJson(json, property.getReadMethod().invoke(value));
				}
			}
			json.append('}');
		}
	}
}
