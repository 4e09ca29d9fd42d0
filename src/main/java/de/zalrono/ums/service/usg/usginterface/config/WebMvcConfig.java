/*
 * Turns on Spring MVC and registers two beans: a multipart resolver that relies on the servlet
 * container's own multipart parsing, so uploads need multipart support enabled on the servlet, and
 * a default SupportedUSGFeaturesDto.
 */
package de.zalrono.ums.service.usg.usginterface.config;

import de.zalrono.ums.service.usg.usginterface.dto.rest.SupportedUSGFeaturesDto;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@EnableWebMvc @Configuration
public class WebMvcConfig implements WebMvcConfigurer
{
	@Bean
	public MultipartResolver multipartResolver()
	{
		return new StandardServletMultipartResolver();
	}

	@Bean
	public SupportedUSGFeaturesDto supportedUSGFeaturesDto()
	{
		return new SupportedUSGFeaturesDto();
	}
}
