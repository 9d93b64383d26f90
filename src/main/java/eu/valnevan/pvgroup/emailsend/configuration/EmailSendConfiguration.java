/*
 * Sets up JWT handling for the web layer with two property sets bound independently: jwt.outbound
 * configures the token producer, and jwt.inbound configures the resolver for incoming requests.
 * The resolver bean is handed to one interceptor instance held by this configuration, and Spring
 * MVC registers that instance, so it can resolve tokens only after the resolver bean method has
 * run.
 */
package eu.valnevan.pvgroup.emailsend.configuration;

import eu.valnevan.alfred.edge.jwt.config.JwtTokenProperties;
import eu.valnevan.alfred.edge.jwt.consumer.ServletJwtTokenResolver;
import eu.valnevan.alfred.edge.jwt.producer.JwtTokenProducer;
import eu.valnevan.pvgroup.emailsend.components.impl.JwtTokenInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
public class EmailSendConfiguration implements WebMvcConfigurer {

    /**
     * Created with new rather than as a bean, so Spring injects nothing into it; it gets its
     * resolver only through jwtTokenResolver.
     */
    private final JwtTokenInterceptor jwtTokenInterceptor = new JwtTokenInterceptor();

    @Bean("jwtOutboundProperties")
    @ConfigurationProperties(prefix = "jwt.outbound")
    public JwtTokenProperties outboundJwtConfig() {
        return new JwtTokenProperties();
    }

    @Bean("jwtInboundProperties")
    @ConfigurationProperties(prefix = "jwt.inbound")
    public JwtTokenProperties inboundJwtConfig() {
        return new JwtTokenProperties();
    }

    @Bean
    public JwtTokenProducer jwtTokenProducer(@Autowired @Qualifier("jwtOutboundProperties") JwtTokenProperties properties) {
        return new JwtTokenProducer(properties);
    }

    @Bean
    public ServletJwtTokenResolver jwtTokenResolver(@Autowired @Qualifier("jwtInboundProperties") JwtTokenProperties properties) {
        final var resolver = new ServletJwtTokenResolver(properties);
        jwtTokenInterceptor.setTokenResolver(resolver);
        return resolver;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(jwtTokenInterceptor);
    }
}
