// Stand-in for the host application's API (see README): credentials that may carry a logged-in Subject.
package org.jkiss.dbeaver.model.access;

import javax.security.auth.Subject;

public interface DBAAuthSubjectCredentials extends DBAAuthCredentials {

    Subject getAuthSubject();
}
