/*
 * Stand-in for ACRA's ReportsCrashes annotation (the ACRA release the app was built with is a fork
 * whose called members no served release has). Marks the Application class that ACRA.init accepts.
 */
package org.acra.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ReportsCrashes {
    String formKey();
}
