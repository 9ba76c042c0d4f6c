// Stand-in for the ViewObjectMapper library: binds @ViewResourceId fields to their views by reflection.
package com.github.dmcapps.viewobjectmapper.core;

import android.app.Activity;

import com.github.dmcapps.viewobjectmapper.core.annotations.ViewResourceId;

import java.lang.reflect.Field;

public class ViewObjectMapper {

    /**
     * Sets every field annotated with @ViewResourceId, in the activity's class and its superclasses
     * up to Activity, to activity.findViewById(id). Call it after setContentView.
     */
    public static void mapObjectToView(Activity activity) {
        for (Class<?> clazz = activity.getClass(); clazz != null && clazz != Activity.class; clazz = clazz.getSuperclass()) {
            for (Field field : clazz.getDeclaredFields()) {
                ViewResourceId resourceId = field.getAnnotation(ViewResourceId.class);
                if (resourceId == null) {
                    continue;
                }
                field.setAccessible(true);
                try {
                    field.set(activity, activity.findViewById(resourceId.value()));
                } catch (IllegalAccessException ex) {
                    throw new IllegalStateException("Cannot set field " + field.getName(), ex);
                }
            }
        }
    }
}
