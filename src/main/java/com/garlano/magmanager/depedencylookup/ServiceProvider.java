/*
 * A registry of service objects keyed by name, usually shared through getInstance. Callers
 * register an object under a string such as PURCHASE_MANAGER and later fetch it by that name,
 * casting the returned Object themselves.
 */
package com.garlano.magmanager.depedencylookup;

import java.util.HashMap;
import java.util.Map;

public class ServiceProvider {

    public static String PURCHASE_MANAGER = "PURCHASE_MANAGER";

    private static ServiceProvider instance = null;

    // Hashmap of services
    private HashMap<String, Object> servicesHashMap;

    /**
     * Returns null for a name that was never registered.
     */
    public Object getServiceWithName(String serviceName) {
        return servicesHashMap.get(serviceName);
    }

    /**
     * Registering under a name already in use replaces the earlier service.
     */
    public void registerWithName(Object service, String name) {
        servicesHashMap.put(name, service);
    }

    /**
     * Compares by identity; if one object sits under several names, only the last one met while
     * iterating is removed.
     */
    public void unregisterService(Object service){
        String itemNameToRemove = null;
        for(Map.Entry<String, Object> entry: servicesHashMap.entrySet()) {
            String k = entry.getKey();
            Object v = entry.getValue();

            if(service == v){
                itemNameToRemove = k;
            }
        }
        servicesHashMap.remove(itemNameToRemove);
    }

    public ServiceProvider() {
        servicesHashMap = new HashMap<>();
    }

    public static ServiceProvider getInstance() {
        if (instance == null) {
            instance = new ServiceProvider();
        }
        return instance;
    }
}
