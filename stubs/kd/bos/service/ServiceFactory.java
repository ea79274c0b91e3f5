// Stand-in for the host platform's ServiceFactory: serves the metadata service.
package kd.bos.service;

import kd.bos.service.metadata.MetadataService;

public class ServiceFactory {
    private static final MetadataService METADATA_SERVICE = new MetadataService();

    public static Object getService(Class<?> serviceType) {
        if (serviceType != MetadataService.class) {
            throw new UnsupportedOperationException(serviceType.getName());
        }
        return METADATA_SERVICE;
    }
}
