/*
 * Resolves an AdaptAPI property id into one native property id plus its per-area value mappings,
 * and converts values between the two forms. getMapping asks a MappingSource for areas 1 to 4 and
 * checks that they agree. It caches each resolved PropertyMapping, and clear empties that cache;
 * both hold the instance lock. createWrapper builds the MappingSource over a reflective wrapper
 * object, and each area it finds becomes a ReflectiveVehicleMapping.
 */
package com.lanvevio.jiplus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class AdaptApiBridge {

    private final MappingSource source;
    /**
     * Access order (the true flag) plus removeEldestEntry makes this an LRU cache: putting a 129th
     * entry evicts the entry read least recently. Because get also reorders entries, reads must
     * hold the lock too.
     */
    private final LinkedHashMap<Integer, PropertyMapping> cache =
            new LinkedHashMap<Integer, PropertyMapping>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<Integer, PropertyMapping> eldest) {
                    return size() > 128;
                }
            };

    AdaptApiBridge(MappingSource source) {
        this.source = source;
    }

    synchronized void clear() {
        cache.clear();
    }

    /**
     * Only successful resolutions are cached; an exception leaves the cache untouched, so the same
     * id is queried again next time. Example: areas 1 and 3 both report id 557 and areas 2 and 4
     * report nothing, giving nativeId 557 with two mappings. If area 3 reported 600 instead, the
     * call throws as ambiguous.
     */
    synchronized PropertyMapping getMapping(int adaptId) throws Exception {
        PropertyMapping cached = cache.get(adaptId);
        if (cached != null) {
            return cached;
        }
        List<VehicleMapping> mappings = new ArrayList<>();
        // Zero marks that no native id has been accepted yet, which the check below relies on.
        int nativeId = 0;
        for (int area = 1; area <= 4; area++) {
            VehicleMapping mapping = source.lookup(area, adaptId);
            if (mapping == null) {
                continue;
            }
            int currentId = mapping.getPropertyId();
            // MIN_VALUE and 0 mean the area has no usable mapping, so they are skipped rather than
            // rejected.
            if (currentId == Integer.MIN_VALUE || currentId == 0) {
                continue;
            }
            if (currentId < 0) {
                throw new UnsupportedOperationException("Signed native property ID is not supported by this route");
            }
            if (nativeId != 0 && nativeId != currentId) {
                throw new IllegalArgumentException("AdaptAPI property mapping is ambiguous");
            }
            nativeId = currentId;
            mappings.add(mapping);
        }
        if (mappings.isEmpty()) {
            throw new UnsupportedOperationException("AdaptAPI property has no vehicle-local mapping");
        }
        PropertyMapping result = new PropertyMapping(adaptId, nativeId, mappings);
        cache.put(adaptId, result);
        return result;
    }

    interface VehicleMapping {
        int getPropertyId() throws Exception;
        Integer mapValue(int value) throws Exception;
        Integer unmapValue(int value) throws Exception;
    }

    interface MappingSource {
        VehicleMapping lookup(int areaId, int adaptId) throws Exception;
    }

    static final class PropertyMapping {
        final int adaptId;
        final int nativeId;
        final List<VehicleMapping> mappings;

        PropertyMapping(int adaptId, int nativeId, List<VehicleMapping> mappings) {
            this.adaptId = adaptId;
            this.nativeId = nativeId;
            this.mappings = mappings;
        }

        /**
         * legacy is the input value in either direction. Each mapping must convert it and then map
         * the result back to exactly the input, and all mappings must give the same result.
         * Example with toAdapt true: mapValue(2)=5 and unmapValue(5)=2 gives 5. A second mapping
         * giving 6 throws.
         */
        int convert(int legacy, boolean toAdapt) throws Exception {
            Integer selected = null;
            for (VehicleMapping mapping : mappings) {
                Integer converted = toAdapt ? mapping.mapValue(legacy) : mapping.unmapValue(legacy);
                if (converted == null) {
                    throw new IllegalArgumentException("AdaptAPI value has no mapping");
                }
                Integer inverse = toAdapt
                        ? mapping.unmapValue(converted.intValue())
                        : mapping.mapValue(converted.intValue());
                if (inverse == null || inverse.intValue() != legacy) {
                    throw new IllegalArgumentException("AdaptAPI value mapping is not reversible");
                }
                if (selected != null && !selected.equals(converted)) {
                    throw new IllegalArgumentException("AdaptAPI value mapping is ambiguous");
                }
                selected = converted;
            }
            // This is reached only when mappings is empty, which getMapping never builds.
            if (selected == null) {
                throw new IllegalArgumentException("AdaptAPI mapping is absent");
            }
            return selected;
        }
    }

    /**
     * The return types must match exactly before any mapping object is touched, so the casts in
     * ReflectiveVehicleMapping line up. Any mismatch fails at construction time rather than on
     * first use.
     */
    static MappingSource createWrapper(Object wrapper, Class<?> wrapperClass, Class<?> mappingClass) throws Exception {
        Method wrap = wrapperClass.getMethod("getWrappedPropertyId", int.class, int.class);
        Method legacyId = mappingClass.getMethod("getPropertyId");
        Method mapValue = mappingClass.getMethod("getPropertyValue", int.class);
        Method unmapValue = mappingClass.getMethod("getPropertyAdaptValue", int.class);
        if (wrap.getReturnType() != mappingClass
                || legacyId.getReturnType() != int.class
                || mapValue.getReturnType() != Integer.class
                || unmapValue.getReturnType() != Integer.class) {
            throw new UnsupportedOperationException("AdaptAPI Wrapper ABI differs from verified SDK");
        }
        // A null from the wrapper passes through as "no mapping for this area", which getMapping
        // skips.
        return (areaId, adaptId) -> {
            Object mapping = wrap.invoke(wrapper, areaId, adaptId);
            if (mapping == null) {
                return null;
            }
            if (!mappingClass.isInstance(mapping)) {
                throw new IllegalStateException("Invalid AdaptAPI mapping object");
            }
            return new ReflectiveVehicleMapping(legacyId, mapping, mapValue, unmapValue);
        };
    }
}
