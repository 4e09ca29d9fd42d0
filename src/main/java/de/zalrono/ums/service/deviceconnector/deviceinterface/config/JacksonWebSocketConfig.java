package de.zalrono.ums.service.deviceconnector.deviceinterface.config;

import com.fasterxml.jackson.annotation.JsonFilter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.ser.FilterProvider;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;

import de.zalrono.ums.unifiedprotocol.data.dto.CommandDto;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class JacksonWebSocketConfig {

    /**
     * Not a bean: each call returns a new mapper, so the mix-in added below never touches any
     * shared ObjectMapper.
     */
    public ObjectMapper createWebSocketObjectMapper() {
        return new ObjectMapper();
    }

    /**
     * Provides an ObjectWriter for the ObjectMapper
     * which uses a SimpleBeanPropertyFilter to exclude the payload from
     * serialising the command
     *
     * @return the ObjectWriter
     */
    @Bean("WebsocketObjectWriterWithFilter")
    public ObjectWriter createObjectWriterWithFilter() {
        var mapper = createWebSocketObjectMapper();

        var payloadFilter = SimpleBeanPropertyFilter.serializeAllExcept("payload");
        // The filter id must equal the @JsonFilter value on IgnorePayloadMixIn. If no filter is
        // registered under that id, serializing CommandDto fails.
        FilterProvider withoutPayloadFilterProvider = new SimpleFilterProvider().addFilter("commandDtoWithoutPayload",
                payloadFilter);

        // The mix-in attaches the filter to CommandDto without changing that class. Other types
        // are written unfiltered.
        mapper.addMixIn(CommandDto.class, IgnorePayloadMixIn.class);
        return mapper.writer(withoutPayloadFilterProvider);
    }

    /**
     * A mix in class for ignoring the payload from the serialization of the CommandDto object
     */
    @JsonFilter("commandDtoWithoutPayload")
    public class IgnorePayloadMixIn {}

}
