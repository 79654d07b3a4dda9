// Stand-in for the host application's API (see README): credentials of an auth model.
package org.jkiss.dbeaver.model.access;

public interface DBAAuthCredentials {

    boolean isComplete();
}
