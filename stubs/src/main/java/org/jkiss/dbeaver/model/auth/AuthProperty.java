// Stand-in for the host application's API (see README): marks a property that an auth model keeps.
package org.jkiss.dbeaver.model.auth;

public @interface AuthProperty {

    boolean contextProvided() default false;
}
