/*
 * Turns a JSON string into EmailInfo with the shared ObjectMapper, so Spring can bind the
 * emailinfo parameter of ServiceControllerImpl.
 */
package eu.valnevan.pvgroup.emailsend.components.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import eu.valnevan.pvgroup.emailsend.data.EmailInfo;

import lombok.SneakyThrows;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class StringToEmailInfoConverter implements Converter<String, EmailInfo> {

    @Autowired
    private ObjectMapper objectMapper;

    @Override
    @SneakyThrows
    public EmailInfo convert(String source) {
        return objectMapper.readValue(source, EmailInfo.class);
    }
}
