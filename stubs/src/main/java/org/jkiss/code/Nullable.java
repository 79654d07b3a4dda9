// Stand-in for the host application's API (see README): marks a value that may be null.
package org.jkiss.code;

public @interface Nullable {
}
