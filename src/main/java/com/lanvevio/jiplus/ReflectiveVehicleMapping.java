/*
 * Presents a reflectively obtained mapping object as a VehicleMapping by invoking stored Method
 * objects on target. createWrapper has already checked the return types, so the casts here hold. A
 * null from mapValue or unmapValue means there is no mapping.
 */
package com.lanvevio.jiplus;

import java.lang.reflect.Method;

class ReflectiveVehicleMapping implements AdaptApiBridge.VehicleMapping {

    final Method propertyIdMethod;
    final Object target;
    final Method mapValueMethod;
    final Method unmapValueMethod;

    public int getPropertyId() throws Exception {
        // Method.invoke boxes the int result, so it is cast to Integer and unboxed.
        return ((Integer) propertyIdMethod.invoke(target)).intValue();
    }

    public Integer mapValue(int legacy) throws Exception {
        return (Integer) mapValueMethod.invoke(target, legacy);
    }

    public Integer unmapValue(int value) throws Exception {
        return (Integer) unmapValueMethod.invoke(target, value);
    }

    ReflectiveVehicleMapping(Method legacyId, Object target, Method mapValue, Method unmapValue) {
        this.propertyIdMethod = legacyId;
        this.target = target;
        this.mapValueMethod = mapValue;
        this.unmapValueMethod = unmapValue;
    }
}
