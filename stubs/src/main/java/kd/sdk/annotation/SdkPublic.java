package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the Kingdee SDK's marker of public SDK types.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SdkPublic {
}
