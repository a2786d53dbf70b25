/*
 * Reads a credential request's JSON, checks it and keeps the fields of the single provider whose
 * configURL is Google's, so that createRequestOption can build a sign-in option from them. Each
 * field follows one rule: absent or JSON null gives null, a value of the wrong type fails with an
 * invalid-argument error. Unsupported combinations throw IdentityRequestException carrying an
 * error name such as NotSupportedError or NetworkError. The constructor wraps its body in a catch
 * that rethrows through sneakyThrow, so checked exceptions from the JSON calls leave it undeclared
 * and unchanged.
 */
package unnamed;

import androidx.credentials.CredentialOption;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validated FedCM identity request fields for Google's provider.
 */
public final class FedCmRequest {
	/** {@code identity} object. */
	public final JSONObject identity;

	/** {@code identity.mode} is "active" ({@code identity.providers} must be singular). */
	public final boolean active;

	/** {@code identity.providers} array. */
	public final JSONArray providers;

	/** Provider entry whose configURL is Google's. */
	public final JSONObject provider;
	/** {@code provider.clientId}, never blank. */
	public final String clientId;

	/** {@code provider.params.nonce}, null when absent. */
	public final String nonce;

	/** {@code provider.domainHint}, null when absent. */
	public final String domainHint;
	/** {@code provider.android}, null when absent. */
	public final JSONObject androidParams;

	/** {@code android.filterByAuthorizedAccounts}, null when absent. */
	public final Boolean filterByAuthorizedAccounts;

	/** {@code android.autoSelectEnabled} is true. */
	public final boolean autoSelectEnabled;

	/** {@code android.requestVerifiedPhoneNumber} is true. */
	public final boolean requestVerifiedPhoneNumber;
	/**
	 * True only when the top-level mediation is exactly "required"; absent or "optional" gives
	 * false.
	 */
	public final boolean mediationRequired;

	/**
	 * Validates the request and selects Google's provider.
	 *
	 * @param requestJson identity credential request options
	 * @throws IdentityRequestException when the request is not supported
	 */
	public FedCmRequest(JSONObject requestJson) {
		try {
			// isNull is true both for a missing key and for JSON null, so only a present, non-null
			// publicKey rejects the request.
			if (!requestJson.isNull("publicKey")) {
				throw new IdentityRequestException("Google cannot share the Android passkey sheet", "NotSupportedError");
			}
			JSONObject identityJson;
			if (requestJson.isNull("identity")) {
				identityJson = null;
			} else {
				Object value = requestJson.opt("identity");
				identityJson = value instanceof JSONObject ? (JSONObject) value : null;
				if (identityJson == null) {
					ErrorThrower.invalidArgument("invalid type for identity");
					throw null;
				}
			}
			// A missing or null identity reaches this error, while a present non-object was
			// already rejected above with the type message.
			if (identityJson == null) {
				ErrorThrower.invalidArgument("identity must be an object");
				throw null;
			}
			this.identity = identityJson;

			String mode;
			if (this.identity.isNull("mode")) {
				mode = null;
			} else {
				Object value = this.identity.opt("mode");
				mode = value instanceof String ? (String) value : null;
				if (mode == null) {
					ErrorThrower.invalidArgument("invalid type for mode");
					throw null;
				}
			}
			boolean isActive;
			// A missing mode and "passive" both mean passive; any string other than "active" is an
			// error.
			if (mode != null && !mode.equals("passive")) {
				if (!mode.equals("active")) {
					ErrorThrower.invalidArgument("identity.mode must be active or passive");
					throw null;
				}
				isActive = true;
			} else {
				isActive = false;
			}
			this.active = isActive;

			JSONArray providerList;
			if (this.identity.isNull("providers")) {
				providerList = null;
			} else {
				Object value = this.identity.opt("providers");
				providerList = value instanceof JSONArray ? (JSONArray) value : null;
				if (providerList == null) {
					ErrorThrower.invalidArgument("invalid type for providers");
					throw null;
				}
			}
			if (providerList == null) {
				ErrorThrower.invalidArgument("identity.providers must be an array");
				throw null;
			}
			this.providers = providerList;

			// Checked before the Google provider is searched, so an active request with two
			// providers fails even if one of them is Google's.
			if (this.active && this.providers.length() != 1) {
				throw new IdentityRequestException("active identity requires one provider",
						"NotSupportedError");
			}
			// Every entry must be an object, and this holds for the whole array, including entries
			// after the Google one.
			IndexRange indices = Ranges.exclusiveRange(0, this.providers.length());
			List providerObjects = new ArrayList(CollectionSizes.sizeHint(indices));
			IndexRangeIterator _iterator = (IndexRangeIterator) indices.iterator();
			while (_iterator.hasMore) {
				int _index = _iterator.nextInt();
				JSONObject providerEntry = this.providers.optJSONObject(_index);
				if (providerEntry == null) {
					ErrorThrower.invalidArgument("each provider must be an object");
					throw null;
				}
				providerObjects.add(providerEntry);
			}
			List candidates = providerObjects;
			Iterator iterator = candidates.iterator();
			JSONObject matchedProvider = null;
			// Takes the first entry whose configURL equals the Google URL exactly. The configURL
			// type is checked only on entries up to that match, and later entries are never read.
			while (iterator.hasNext()) {
				Object provider = iterator.next();
				JSONObject providerObj = (JSONObject) provider;
				String configURL;
				if (providerObj.isNull("configURL")) {
					configURL = null;
				} else {
					Object value = providerObj.opt("configURL");
					configURL = value instanceof String ? (String) value : null;
					if (configURL == null) {
						ErrorThrower.invalidArgument("invalid type for configURL");
						throw null;
					}
				}
				if (RememberHelper.safeEquals(configURL, "https://accounts.google.com/gsi/fedcm.json")) {
					matchedProvider = providerObj;
					break;
				}
			}
			if (matchedProvider == null) {
				// The error name depends on the mode: NotSupportedError for active requests,
				// NetworkError for passive ones.
				throw new IdentityRequestException("Android offers Google alone",
						this.active ? "NotSupportedError" : "NetworkError");
			}
			this.provider = matchedProvider;
			String nullIfBlankClientId;
			if (this.provider.isNull("clientId")) {
				nullIfBlankClientId = null;
			} else {
				Object value = this.provider.opt("clientId");
				nullIfBlankClientId = value instanceof String ? (String) value : null;
				if (nullIfBlankClientId == null) {
					ErrorThrower.invalidArgument("invalid type for clientId");
					throw null;
				}
			}
			// A blank clientId counts as missing, so the field is never blank once construction
			// succeeds.
			if (nullIfBlankClientId != null && StringUtils.isBlankText(nullIfBlankClientId)) {
				nullIfBlankClientId = null;
			}
			if (nullIfBlankClientId == null) {
				ErrorThrower.invalidArgument("clientId must be Google's web client ID");
				throw null;
			}
			this.clientId = nullIfBlankClientId;
			JSONObject params;
			if (this.provider.isNull("params")) {
				params = null;
			} else {
				Object value = this.provider.opt("params");
				params = value instanceof JSONObject ? (JSONObject) value : null;
				if (params == null) {
					ErrorThrower.invalidArgument("invalid type for params");
					throw null;
				}
			}
			String nonceValue;
			// The nonce is read only when params is an object; a missing params simply gives a
			// null nonce.
			if (params != null && !params.isNull("nonce")) {
				Object value = params.opt("nonce");
				nonceValue = value instanceof String ? (String) value : null;
				if (nonceValue == null) {
					ErrorThrower.invalidArgument("invalid type for nonce");
					throw null;
				}
			} else {
				nonceValue = null;
			}
			this.nonce = nonceValue;
			String domainHintValue;
			if (this.provider.isNull("domainHint")) {
				domainHintValue = null;
			} else {
				Object value = this.provider.opt("domainHint");
				domainHintValue = value instanceof String ? (String) value : null;
				if (domainHintValue == null) {
					ErrorThrower.invalidArgument("invalid type for domainHint");
					throw null;
				}
			}
			this.domainHint = domainHintValue;
			JSONObject androidValue;
			if (this.provider.isNull("android")) {
				androidValue = null;
			} else {
				Object value = this.provider.opt("android");
				androidValue = value instanceof JSONObject ? (JSONObject) value : null;
				if (androidValue == null) {
					ErrorThrower.invalidArgument("invalid type for android");
					throw null;
				}
			}
			this.androidParams = androidValue;
			// Must follow the assignment of androidParams, which getAndroidBoolean reads.
			this.filterByAuthorizedAccounts = getAndroidBoolean("filterByAuthorizedAccounts");
			// A missing flag or false gives false; only an explicit true enables it.
			this.autoSelectEnabled = RememberHelper.safeEquals(getAndroidBoolean("autoSelectEnabled"), true);
			this.requestVerifiedPhoneNumber = RememberHelper.safeEquals(getAndroidBoolean("requestVerifiedPhoneNumber"), true);
			String mediation;
			if (requestJson.isNull("mediation")) {
				mediation = null;
			} else {
				Object value = requestJson.opt("mediation");
				mediation = value instanceof String ? (String) value : null;
				if (mediation == null) {
					ErrorThrower.invalidArgument("invalid type for mediation");
					throw null;
				}
			}
			this.mediationRequired = RememberHelper.safeEquals(mediation, "required");
			// Runs after mediationRequired is set, but a throw here ends construction, so no
			// object with an unsupported mediation value exists.
			if (mediation != null && !RememberHelper.safeEquals(mediation, "optional")
					&& !RememberHelper.safeEquals(mediation, "required")) {
				throw new IdentityRequestException("identity supports optional or required mediation", "NotSupportedError");
			}
			JSONObject androidJson = this.androidParams;
			if (androidJson != null) {
				// Only the three known flags are allowed. Their types were already checked above,
				// so a wrongly typed known flag is reported before any unknown key.
				Iterator<String> keys = androidJson.keys();
				if (keys != null) {
					for (Iterator<String> it = keys; it.hasNext(); ) {
						String key = it.next();
						if (!ArrayUtils.toSet(new String[]{
								"filterByAuthorizedAccounts",
								"autoSelectEnabled",
								"requestVerifiedPhoneNumber"
						}).contains(key)) {
							throw new IdentityRequestException(
									"unknown android." + key);
						}
					}
				}
			}
			String fcmContext;
			if (this.identity.isNull("context")) {
				fcmContext = null;
			} else {
				Object value = this.identity.opt("context");
				fcmContext = value instanceof String ? (String) value : null;
				if (fcmContext == null) {
					ErrorThrower.invalidArgument("invalid type for context");
					throw null;
				}
			}
			// The context may be absent; when present it must be one of the four listed values.
			if (fcmContext != null && !ArrayUtils.toSet(new String[]{"signin", "signup", "continue", "use"}).contains(fcmContext)) {
				ErrorThrower.invalidArgument(
						"identity.context must be signin, signup, continue or use");
				throw null;
			}
			if (this.requestVerifiedPhoneNumber) {
				// A verified phone number is allowed only in passive mode with context "signup".
				// For example, an active request or a passive "signin" request fails here.
				if (this.active || !RememberHelper.safeEquals(fcmContext, "signup")) {
					throw new IdentityRequestException(
							"requestVerifiedPhoneNumber requires passive signup",
							"NotSupportedError");
				}
				// filterByAuthorizedAccounts may be missing or false here, but an explicit true is
				// rejected.
				if (RememberHelper.safeEquals(this.filterByAuthorizedAccounts, true)) {
					ErrorThrower.invalidArgument(
							"requestVerifiedPhoneNumber requires filterByAuthorizedAccounts false");
					throw null;
				}
			}
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/** Returns android.&lt;name&gt; when present, null when absent; throws {@link IdentityRequestException} when not a Boolean. */
	public final Boolean getAndroidBoolean(String name) {
		try {
			// JSONObject.has is true for a key mapped to JSON null, so such a key falls through to
			// the type check and fails there.
			if (androidParams == null || !androidParams.has(name)) {
				return null;
			}
			Object value = androidParams.opt(name);
			Boolean parsedBoolean = value instanceof Boolean ? (Boolean) value : null;
			if (parsedBoolean == null) {
				throw new IdentityRequestException("invalid type for android.".concat(name));
			}
			return parsedBoolean;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Builds the credential option for this request.
	 */
	public final CredentialOption createRequestOption(boolean filterByAuthorized, boolean autoSelect) {
		// In active mode the result uses only clientId, domainHint and nonce; both arguments are
		// ignored. In passive mode the filterByAuthorized argument is used, not the parsed
		// filterByAuthorizedAccounts field.
		String nonce = this.nonce;
		if (this.active) {
			return new GetSignInWithGoogleOption(this.clientId,
					this.domainHint,
					nonce);
		}
		// The constructor never leaves clientId blank, so this check passes for any successfully
		// built instance.
		if (this.clientId.length() > 0) {
			return new GetGoogleIdOption(this.clientId,
					nonce,
					filterByAuthorized,
					null,
					null,
					this.requestVerifiedPhoneNumber,
					autoSelect);
		}
		ErrorThrower.requirementFailed("serverClientId should not be empty");
		return null;
	}

	/** Rethrows a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// T is inferred at the call site, so the unchecked cast lets any throwable pass through
		// unchanged; the return type only allows callers to write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
