/*
 * Returns the username that JwtTokenInterceptor stored as the "user" attribute of the current
 * thread's request, or null when no token resolved.
 */
package eu.valnevan.pvgroup.emailsend.components.impl;

import eu.valnevan.pvgroup.emailsend.components.UserRetrieverService;

import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Component
public class UserRetrieverServiceImpl implements UserRetrieverService {

    @Override
    public String getUser() {
        // Outside a request-bound thread, getRequestAttributes returns null and this line throws a
        // NullPointerException.
        return (String) ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest().getAttribute("user");
    }
}
