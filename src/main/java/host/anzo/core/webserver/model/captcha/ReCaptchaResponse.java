package host.anzo.core.webserver.model.captcha;

import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The reCAPTCHA verify answer, as Gson maps it.
 */
@Getter
@NoArgsConstructor
public class ReCaptchaResponse {

	private boolean success;

	public ReCaptchaResponse(boolean success) {
		this.success = success;
	}
}
