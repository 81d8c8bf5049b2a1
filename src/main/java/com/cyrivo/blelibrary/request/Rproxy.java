/*
 * Caches one object per class, made with its accessible no-argument constructor the first time it
 * is asked for. getRequest is synchronized, so two threads asking at once get the same object.
 */
package com.cyrivo.blelibrary.request;

import java.util.HashMap;
import java.util.Map;

/**
 * One shared instance per request class, made on first use.
 */
public class Rproxy {
    public static final Rproxy s_instance = new Rproxy();

    private final Map<Class<?>, Object> requests = new HashMap<>();

    public synchronized Object getRequest(Class<?> type) {
        Object request = requests.get(type);
        if (request == null) {
            try {
                request = type.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                // A class with no accessible no-argument constructor fails here with an unchecked
                // exception, and nothing is cached for it.
                throw new IllegalStateException("Cannot create " + type.getName(), e);
            }
            requests.put(type, request);
        }
        return request;
    }
}
