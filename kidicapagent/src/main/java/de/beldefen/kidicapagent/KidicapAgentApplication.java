/*
 * Boots the Spring application context; @EnableScheduling lets @Scheduled methods run, and
 * @EnableFeignClients creates the Feign client interfaces found by scanning this package.
 */
package de.beldefen.kidicapagent;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableFeignClients
public class KidicapAgentApplication {

	public static void main(String[] args) {
		SpringApplication.run(KidicapAgentApplication.class, args);
	}
}
