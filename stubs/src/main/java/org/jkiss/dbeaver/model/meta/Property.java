// Stand-in for the host application's API (see README): marks a property shown in the host's editors.
package org.jkiss.dbeaver.model.meta;

public @interface Property {

    boolean hidden() default false;

    boolean password() default false;

    boolean nonSecuredProperty() default false;

    boolean desktop() default false;
}
