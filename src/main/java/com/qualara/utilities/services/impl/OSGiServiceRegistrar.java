package com.qualara.utilities.services.impl;

import com.qualara.utilities.UtilitiesMessages;
import com.qualara.utilities.i18n.LocMsg;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * The OSGiServiceRegistrar is an OSGi specific implementation of the ServiceRegistrar.
 */
public class OSGiServiceRegistrar extends ServiceRegistrar {

    private static final Logger log = Logger.getLogger(OSGiServiceRegistrar.class);

    //bundle context provides access to the OSGi environment.
    //Needed to register, and remove, services in the OSGi service registry.
    private BundleContext bundleContext;

    //Used to cache ServiceRegistration objects, so that services registered here
    //can be unregistered from the dynamic OSGi service registry later.
    private Map<Class, ServiceRegistration> serviceRegistrationCache = new HashMap<Class, ServiceRegistration>();

    public OSGiServiceRegistrar(BundleContext context) {
        bundleContext = context;
    }
    
    /**
     * Get a particular service.
     * @param serviceClass The class in which to get an instance if it is registered
     */
    public <T> T getService(Class<T> serviceClass) {
        ServiceReference<T> serviceReference = bundleContext.getServiceReference(serviceClass);
        if (serviceReference == null) {
            LocMsg tranMsg = new LocMsg(UtilitiesMessages.NO_DATA, serviceClass.getName());
            String tranString = tranMsg.getLocalizedMessage(Locale.getDefault());
            throw new IllegalStateException(tranString);
        }

        T service = bundleContext.getService(serviceReference);
        if (service == null) {
            LocMsg tranMsg = new LocMsg(UtilitiesMessages.NO_DATA, serviceClass.getName());
            String tranString = tranMsg.getLocalizedMessage(Locale.getDefault());
            throw new IllegalStateException(tranString);
        }
        return service;
    }

    /**
     * Get a service for a class if one exists.
     * @param serviceClass The class to get an instance if it is registered
     */
    public <T> T getServiceOrNull(Class<T> serviceClass) {
        ServiceReference<T> serviceReference = bundleContext.getServiceReference(serviceClass);
        if (serviceReference == null) {
            return null;
        }

        T service = bundleContext.getService(serviceReference);
        return service;
    }

    /**
     * Register the specified service to the registered class type.
     * @param clazz The class to register the service to.
     * @param service An instance of the object that implements the specified class.
     */
    public <T, K extends T> void registerService(Class<T> clazz, K service) {
        if (serviceRegistrationCache.containsKey(clazz)) {
            removeService(clazz);
        }
        ServiceRegistration<T> registration = bundleContext.registerService(clazz, service, new Hashtable<String, Object>());
        serviceRegistrationCache.put(clazz, registration);
    }

    /**
     * Register service only if the class isn't already registered.
     * @param clazz The class to register the service to.
     * @param service An instance of the object that implements the specified class.
     */
    public <T, K extends T> void registerServiceIfMissing(Class<T> clazz, K service) {
        if (bundleContext.getServiceReference(clazz) == null) {
            registerService(clazz, service);
        }
    }

    /**
     * Removes a previously registered service, if it exists.
     * @param clazz The class to remove the service association from.
     */
    public <T> boolean removeService(Class<T> clazz) {
        boolean removed = serviceRegistrationCache.containsKey(clazz);
        ServiceRegistration registration = serviceRegistrationCache.remove(clazz);
        if (registration != null) {
            registration.unregister();
        }
        return removed;
    }

    public Iterable<Class<?>> getRegisteredServiceClasses() {
        List<Class<?>> registeredServices = new ArrayList<Class<?>>();

        try {
            ServiceReference<?>[] allReferences = bundleContext.getAllServiceReferences(null, null);

            for (int i = 0; i < allReferences.length; i++) {
                Object reference = bundleContext.getService(allReferences[i]);

                if (reference != null) {
                    Class<? extends Object> clazz = reference.getClass();
                    registeredServices.add(clazz);
                    bundleContext.ungetService(allReferences[i]);
                }
            }
        }
        catch (InvalidSyntaxException e) {
            log.error("An InvalidSyntaxException occured attempting to find all registered services. ", e);
        }

        return registeredServices;
    }
    
    /**
     * Call a method or event if the specified class is available.
     * @param service Class to check availability of.
     * @param call The method or event to call upon class availability.
     * @return true if the service was available, else false if the service was not available.
     */
    private <T> boolean callOnService(Class<T> service, ServiceListener call) {
        if (bundleContext.getServiceReference(service) != null) {
            call.available();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Used to call a method or event when a particular class has been registered as a service.
     * @param service The class to check for.
     * @param call The method or event to call when the class has been registered as a service.
     */
    public <T> void onService(Class<T> service, ServiceListener call) {
        if (!callOnService(service, call)) {
            final AtomicBoolean done = new AtomicBoolean(false);
            try{
                org.osgi.framework.ServiceListener listener = new org.osgi.framework.ServiceListener() {

                    @Override
                    public void serviceChanged(ServiceEvent event) {
                        if (ServiceEvent.REGISTERED == event.getType() && done.compareAndSet(false, true)) {
                            call.available();
                            bundleContext.removeServiceListener(this);
                        }
                    }
                };
                bundleContext.addServiceListener(listener, "(objectclass=" + service.getName() + ")");
                if (bundleContext.getServiceReference(service) != null && done.compareAndSet(false, true)) {
                    bundleContext.removeServiceListener(listener);
                    call.available();
                }
            }
            catch (InvalidSyntaxException ise){
                log.error("An InvalidSyntaxException occured attempting to listen for service changed events. ", ise);
            }
        }
    }

    /**
     * Used to call a method or event when a particular class is being unregistered as a service.
     * @param service The class to check for.
     * @param call The method or event to call when the class is being unregistered as a service.
     */
    public <T> void onRemoveService(Class<T> service, ServiceUnregisteredListener call) {
        try {
          bundleContext.addServiceListener(new org.osgi.framework.ServiceListener() {

            @Override
            public void serviceChanged(ServiceEvent event) {
                if (ServiceEvent.UNREGISTERING == event.getType()) {
                    call.unavailable(new ServiceUnregisteredListener.EventArgs());
                    bundleContext.removeServiceListener(this);
                }
            }
          }, "(objectclass=" + service.getName() + ")");
        }
        catch (InvalidSyntaxException ise){
            log.error("An InvalidSyntaxException occured attempting to listen for service changed events. ", ise);
        }
    }

    @Override
    public void removeAllServices() {
        // iterate over a copy, removeService modifies the cache
        for (Class<?> service : new ArrayList<Class>(serviceRegistrationCache.keySet())) {
            removeService(service);
        }
    }

}
