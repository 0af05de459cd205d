package com.velronia.sradef.servlet.helper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request handed to a handler once its parameters passed validation
 * (WorkerFactory.createHandler): parameter values come with '<' and '>' encoded
 * as &amp;lt; and &amp;gt;, so no markup a visitor sends reaches a page as markup.
 */
public class FilteredHttpRequest extends HttpServletRequestWrapper {

	public FilteredHttpRequest(HttpServletRequest request) {
		super(request);
	}

	private static String filter(String value) {
		if (value == null) return null;
		return value.replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public String getParameter(String name) {
		return filter(super.getParameter(name));
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] values = super.getParameterValues(name);
		if (values == null) return null;
		String[] answer = new String[values.length];
		for (int i = 0; i < values.length; i++) answer[i] = filter(values[i]);
		return answer;
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		Map<String, String[]> answer = new LinkedHashMap<String, String[]>();
		for (String name : super.getParameterMap().keySet()) answer.put(name, getParameterValues(name));
		return Collections.unmodifiableMap(answer);
	}
}
