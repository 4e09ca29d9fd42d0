/*
 * Combines check outcomes so that err outweighs warn and warn outweighs every other status.
 */
package de.zalrono.ums.service.usg.usginterface.constants;

public enum CheckStatus {
	unknown, init, ok, warn, err;

	/**
	 * unknown, init and ok return other unchanged; e.g. ok.and(warn) gives warn, warn.and(ok)
	 * gives warn, err.and(ok) gives err.
	 */
	public CheckStatus and(CheckStatus other) {
		CheckStatus newStatus = this;
		switch (this) {
		case unknown:
			newStatus = other;
			break;
		case init:
			newStatus = other;
			break;
		case ok:
			newStatus = other;
			break;
		case warn:
			switch (other) {
			case err:
				newStatus = CheckStatus.err;
				break;
			default:
				newStatus = warn;
				break;
			}
			break;
		case err:
			newStatus = CheckStatus.err;
			break;
		}
		return newStatus;
	}

}
