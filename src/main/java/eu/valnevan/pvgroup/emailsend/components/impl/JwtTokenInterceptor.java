/*
 * Resolves a JWT from each inbound request before its handler runs and, when a token resolves,
 * stores its username as the "user" request attribute that UserRetrieverServiceImpl reads back.
 * The resolver comes in through the setter and must be set before the first request arrives.
 */
package eu.valnevan.pvgroup.emailsend.components.impl;

import eu.valnevan.alfred.edge.jwt.consumer.JwtTokenValidationResult;
import eu.valnevan.alfred.edge.jwt.consumer.ServletJwtTokenResolver;
import eu.valnevan.alfred.edge.jwt.consumer.util.Maybe;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

@Slf4j
public class JwtTokenInterceptor extends HandlerInterceptorAdapter {

    private ServletJwtTokenResolver tokenResolver;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        Maybe<JwtTokenValidationResult> result = tokenResolver.resolveToken(request);
        if (result.isPresent()) {
            // The attribute goes on the request bound to the current thread by
            // RequestContextHolder, which is the same place UserRetrieverServiceImpl reads it
            // from.
            String user = result.get().getUsername();
            log.debug("Inbound request from user {}", user);
            ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest().setAttribute("user", user);
        }
        // When no token resolves, the request is not rejected; it proceeds without a user
        // attribute.
        return super.preHandle(request, response, handler);
    }

    public void setTokenResolver(ServletJwtTokenResolver tokenResolver) {
        this.tokenResolver = tokenResolver;
    }
}
