/*
 * Turns request credentials into Authorization header strings for several kinds of caller, all
 * built the same way. The raw fields are joined with AUTH_SPLITTER and Base64-encoded, then a
 * ";Secret " part is appended that holds a Base64 HMAC-SHA1 of a separate labelled text. Each
 * generateAuthorizationHeader_ method calls its generateSignature_ partner, which pairs a
 * createData_ builder with a key built from that kind's token and secret fields, plus the request
 * token for token-based kinds, and hands both to calculateRFC2104HMAC. Everything is static and
 * the only shared state is constant, so calls need no setup or order. The token-style headers draw
 * a fresh per-call value that must reach both halves of the header.
 */
package com.zalvomex.utils;

import java.io.UnsupportedEncodingException;
import java.security.SignatureException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;

/**
 * Builds the Authorization headers of the API requests and the HMAC-SHA1
 * signatures they carry, for users, admins, the load balancer, the admin
 * password reset, web users and set-top boxes.
 */

public class Signature
{

	/**
	 * Exposed to callers; nothing in this class reads it.
	 */
	public static final String HEADER_ChangePassword = "ChangePassword";

	/**
	 * The same JCA name is given to SecretKeySpec and Mac.getInstance, so the key and the Mac
	 * always agree on the algorithm.
	 */
	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

	/**
	 * Joins the raw fields in every header builder before Base64 encoding; a field value that
	 * itself contains this sequence makes the joined text ambiguous.
	 */
	public static final String AUTH_SPLITTER = "_T1RWaE1UbG1NbUkzXzEzODY5MzM_";

	// FOR USERS
	private static final String HMAC_secretKey = "MjBkHmjfAuDsTuTvAP14UAaaUBOsLxRjRMBrHMgsXtT1BfQ4"; // UserSecret
	/**
	 * Combined as token field + "/" + secret field into the HMAC key for user basic, user create
	 * and STB signatures; user token signatures also append "/" and the request token.
	 */
	private static final String HMAC_secretToken = "YTopWvBcHuTzIZPwEB10OWF1DKtyH9MdAIHmNHOpNoVqEZRi"; // UserToken

	// FOR ADMINS
	private static final String HMAC_secretKey_admin = "OTBcOfJ1FXStGWRjSs56KOo4SIfpDgFmZelqOJTyBcDmCEKx"; // AdminSecret
	/**
	 * Paired with the admin secret field in the same token/secret key layout that the user fields
	 * use.
	 */
	private static final String HMAC_secretToken_admin = "MTYqOSurDnsnYRioBv04XzytNJDmOeRjQUNlPPr6U2BoNHSs"; // AdminToken

	// FOR LOADBALANCER
	private static final String HMAC_secretKey_loadbalancer = "YzU1YKBwOjSbZjS9Bw24KJOdZAY1LTDjSkKuTfnrHNVcHCLq"; // LoadbalancerSecret
	/**
	 * Load balancer signatures always append the request token to this pair, so the key differs
	 * for every token.
	 */
	private static final String HMAC_secretToken_loadbalancer = "NjF1CIAhZ8DxCrJzUZ08MeizKJfkUUCfPoM5AlXxJkxaFRS0"; // LoadbalancerToken

	// FOR FORGOT ADMIN PASSWORD
	private static final String HMAC_secretKey_forgotPasswordAdmin = "ZmO0AIXuUdAbCkZ1Li38SkWuXXL0TIdeM0MlLIR2DWquKGIb"; // ForgotPasswordAdminSecret
	/**
	 * Forgot-password signatures also append the request token to this pair.
	 */
	private static final String HMAC_secretToken_forgotPasswordAdmin = "N2JrOTOsMgwnGTAeCZ41XGKqCVr7HAtiODX1Q5EpQrO2PNNb"; // ForgotPasswordAdminToken

	// FOR WEBUSERS
	private static final String HMAC_secretKey_web = "N2MaOFR7STZxSqE0GV53TZHuORouPNQfRAC6NLP5IwPpQlFt"; // WebUserSecret
	/**
	 * Web user basic signatures use this pair alone; web token signatures append "/" and the
	 * session token.
	 */
	private static final String HMAC_secretToken_web = "MWJoRgUcHRysWPB9Jo85ISS0SNBeFzLjVGR0VWa7JQBdPkK7"; //WebUserToken

	// FOR USERS
	private static String createData_UserBasicAuth(String username, String password, String device, String deviceKind, String timestamp)
	{
		// Builds the exact text that is signed, so labels, single spaces and brackets all count:
		// changing any character changes every signature. The trailing tokenSecret text is a
		// literal copy of HMAC_secretToken rather than a reference, so editing the field alone
		// changes the key but not the signed text. A null argument is concatenated as the word
		// "null".
		String all = "user_basic_auth_data[ " + "user_username_data" + ":" + username + " " + "user_password_data" + ":" + password + " "
				+ "parameter_device_macadress" + ":" + device + " " + "parameter_device_kind" + ":" + deviceKind + " " + "user_timestamp_data" + ":"
				+ timestamp + " " + "tokenSecret:YTopWvBcHuTzIZPwEB10OWF1DKtyH9MdAIHmNHOpNoVqEZRi ]";
		return all;
	}

	private static String createData_UserTokenAuth(String token, String device, String timestamp, String uniqueByCall)
	{
		// The per-call unique value is inside the signed text, so two calls with the same token,
		// device and timestamp still sign different text and give different signatures.
		String all = "user_token_auth_data[ user_token_data" + ":" + token + " " + "parameter_device_macadress" + ":" + device + " " + "user_timestamp_data"
				+ ":" + timestamp + " " + "tokenSecret:YTopWvBcHuTzIZPwEB10OWF1DKtyH9MdAIHmNHOpNoVqEZRi" + " call_unique:" + uniqueByCall + " ]";

		return all;
	}

	private static String createData_UserCreateDeviceAuth(String device, String resellerId, String timestamp)
	{
		// Shares the "user_create_auth_data[" prefix with the username/password variant, but its
		// labels differ, so the two texts never coincide for the same values.
		String all = "user_create_auth_data[ user_device_data" + ":" + device + " " + "user_resellerId_data" + ":" + resellerId + " " + "user_timestamp_data" + ":"
				+ timestamp + " tokenSecret:YTopWvBcHuTzIZPwEB10OWF1DKtyH9MdAIHmNHOpNoVqEZRi ]";

		return all;
	}

	private static String createData_UserCreateUsernamePasswordAuth(String username, String password, String resellerId, String timestamp)
	{
		// This variant labels the username "username_data", unlike "user_username_data" in the
		// basic text; each label must stay as written.
		String all = "user_create_auth_data[ username_data" + ":" + username + " " + "user_password_data" + ":" + password + " " + "user_resellerId_data" + ":"
				+ resellerId + " " + "user_timestamp_data" + ":" + timestamp + " tokenSecret:YTopWvBcHuTzIZPwEB10OWF1DKtyH9MdAIHmNHOpNoVqEZRi ]";

		return all;
	}

	// FOR ADMINS
	private static String createData_AdminBasicAuth(String username, String password, String timestamp)
	{
		// Embeds a literal copy of HMAC_secretToken_admin, which has to be kept in step with that
		// field by hand.
		String all = "admin_basic_auth_data[ " + "admin_username_data" + ":" + username + " " + "admin_password_data" + ":" + password + " "
				+ "admin_timestamp_data" + ":" + timestamp + " tokenSecret:MTYqOSurDnsnYRioBv04XzytNJDmOeRjQUNlPPr6U2BoNHSs ]";

		return all;
	}

	private static String createData_AdminTokenAuth(String token, String timestamp, String uniqueByCall)
	{
		// The unique value is labelled "unique_call" here, while the user texts use "call_unique"
		// and the web text uses "one_time_call".
		String all = "admin_token_auth_data[ " + "admin_token_data" + ":" + token + " " + "admin_timestamp_data" + ":" + timestamp
				+ " tokenSecret:MTYqOSurDnsnYRioBv04XzytNJDmOeRjQUNlPPr6U2BoNHSs" + " unique_call:" + uniqueByCall + " ]";

		return all;
	}

	// FOR LOADBALANCER
	private static String createData_LoadbalancerAuth(String id, String type, String timestamp, String token)
	{

		// Unlike the other builders this text has no bracketed wrapper, and the token appears both
		// here and in the key.
		String all = "id_tvProgram_userVideoStore_channel_radio" + ":" + id + " " + "type_data" + ":" + type + " " + "timestamp_data" + ":" + timestamp
				+ " " + "tokenDefault" + ":" + token + " " + "tokenSecret" + ":" + "NjF1CIAhZ8DxCrJzUZ08MeizKJfkUUCfPoM5AlXxJkxaFRS0";

		return all;
	}

	// FOR FORGOT PASSWORD
	private static String createData_ForgotPasswordAdminAuth(String token, String timestamp, String newPasswordOrUsername)
	{

		// The new password or username is part of the signed text, so changing it invalidates the
		// signature.
		String all = "forgotted_password_admin_token_value" + ":" + token + " " + "timestamp_data" + ":" + timestamp + " " + "password_or_username_data" + ":"
				+ newPasswordOrUsername + " " + "tokenSecret" + ":" + "N2JrOTOsMgwnGTAeCZ41XGKqCVr7HAtiODX1Q5EpQrO2PNNb";

		return all;
	}
	
	// FOR WEBUSERS
	private static String createData_WebUserBasicAuth(String username, String password, String timestamp)
	{
		// The web labels use hyphens ("web_user-...") where the other builders use underscores;
		// they must match character for character.
		String all = "web_user-basic_web_auth_dataset[ " + "web_user-username_data" + ":" + username + " " + "web_user-password_data" + ":" + password + " "
				+ "web_user-timestamp_data" + ":" + timestamp + " tokenSecret:MWJoRgUcHRysWPB9Jo85ISS0SNBeFzLjVGR0VWa7JQBdPkK7 ]";

		return all;
	}

	private static String createData_WebUserTokenAuth(String token, String timestamp, String uniqueByCall)
	{
		// Embeds a literal copy of HMAC_secretToken_web next to the session token and the per-call
		// value.
		String all = "web_user-token_auth_data[ " + "web_user-session_token_dataset" + ":" + token + " " + "web_user-timestamp_data" + ":" + timestamp
				+ " tokenSecret:MWJoRgUcHRysWPB9Jo85ISS0SNBeFzLjVGR0VWa7JQBdPkK7" + " one_time_call:" + uniqueByCall + " ]";

		return all;
	}
	
	// FOR STB MAC ADDRESS
	private static String createData_STBMacAddressAuth(String macAddress, String timestamp, String uniqueByCall)
	{
		// Reuses the user labels and the user secret literal, so an STB signature is keyed and
		// labelled like a user one but with its own prefix.
		String all = "user_stb_macaddress_auth_data[ " + "parameter_device_macadress" + ":" + macAddress + " " + "user_timestamp_data" + ":" + timestamp
				+ " " + "tokenSecret:YTopWvBcHuTzIZPwEB10OWF1DKtyH9MdAIHmNHOpNoVqEZRi" + " call_unique:" + uniqueByCall + " ]";

		return all;
	}
	
	/**
	 * Returns standard Base64 of the 20-byte HMAC-SHA1 output, so the result is always 28
	 * characters ending in one "=". It may contain "+" and "/".
	 */
	private static String calculateRFC2104HMAC(String data, String key) throws java.security.SignatureException
	{
		// Both the key and the data are turned into bytes with String.getBytes() and no charset,
		// so they use the platform default charset, unlike encode, which uses UTF-8.
		String result;
		try
		{
			// get an hmac_sha1 key from the raw key bytes
			SecretKeySpec signingKey = new SecretKeySpec(key.getBytes(), HMAC_SHA1_ALGORITHM);

			// get an hmac_sha1 Mac instance and initialize with the signing key
			Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
			// The Mac must be initialised with the key before doFinal; the initialised instance
			// exists only in this call.
			mac.init(signingKey);

			// compute the hmac on input data bytes
			byte[] rawHmac = mac.doFinal(data.getBytes());

			// base64-encode the hmac
			result = new String(Base64.encodeBase64(rawHmac));

		}
		catch (Exception e)
		{
			// Any failure, including a null key or null data reaching getBytes, comes out as a
			// checked SignatureException that carries only the message text; the original
			// exception is not attached as its cause.
			throw new SignatureException("Failed to generate HMAC : " + e.getMessage());
		}
		return result;
	}

	public static String decode(String data)
	{
		// Inverse of encode: decodes the Base64 text and reads the bytes as UTF-8. It does not
		// turn "~" back into "+".
		String decodedString = StringUtils.newStringUtf8(Base64.decodeBase64(data));

		return decodedString;
	}

	public static String encode(String dataVal)
	{

		byte[] bytes = null;
		try
		{
			// Every Java platform must support UTF-8, so this catch is not reached for a non-null
			// value.
			bytes = dataVal.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		// Returns the plain encoder output with "+", "/" and "=" intact; for example the three
		// bytes "abc" become "YWJj".
		String encode_val = new String(Base64.encodeBase64(bytes));

		return encode_val;
	}

	public static String generateUniqueStringByCall()
	{
		// A UUID string is 36 ASCII characters. 36 bytes is a multiple of 3, so the result is
		// always exactly 48 Base64 characters with no padding.
		return encode(UUID.randomUUID().toString());
	}

	// Generate HMAC signatures
	public static String generateSignature_UserBasicAuth(String username, String password, String device, String deviceKind, String timestamp)
			throws java.security.SignatureException
	{
		String data = createData_UserBasicAuth(username, password, device, deviceKind, timestamp);
		// Key layout is token field, "/", secret field; no request-specific value takes part in
		// it.
		String key = HMAC_secretToken + "/" + HMAC_secretKey;

		String hmac = calculateRFC2104HMAC(data, key);

		return hmac;
	}

	public static String generateSignature_UserTokenAuth(String token, String device, String timestamp, String uniqueByCall)
			throws java.security.SignatureException
	{
		String data = createData_UserTokenAuth(token, device, timestamp, uniqueByCall);

		// Appending the request token ties the key to it: token "abc" gives "<token field>/<secret
		// field>/abc", so the same text signed with another token gives another signature.
		String key = HMAC_secretToken + "/" + HMAC_secretKey + "/" + token;

		String hmac = calculateRFC2104HMAC(data, key);

		return hmac;
	}

	public static String generateSignature_UserCreateDeviceAuth(String device, String resellerId, String timestamp) throws java.security.SignatureException
	{
		String data = createData_UserCreateDeviceAuth(device, resellerId, timestamp);

		// Same key as user basic auth; only the signed text tells the two apart.
		String key = HMAC_secretToken + "/" + HMAC_secretKey;

		String hmac = calculateRFC2104HMAC(data, key);

		return hmac;
	}

	public static String generateSignature_UserCreateUsernamePasswordAuth(String username, String password, String resellerId, String timestamp)
			throws java.security.SignatureException
	{
		String data = createData_UserCreateUsernamePasswordAuth(username, password, resellerId, timestamp);

		// Same key as the device-create signature; the differing labels in the data keep the
		// signatures distinct.
		String key = HMAC_secretToken + "/" + HMAC_secretKey;

		String hmac = calculateRFC2104HMAC(data, key);

		return hmac;
	}

	//FOR ADMINS
	public static String generateSignature_AdminBasicAuth(String username, String password, String timestamp) throws java.security.SignatureException
	{
		String data = createData_AdminBasicAuth(username, password, timestamp);
		// Admin key without a request token, built the same way as the user basic key.
		String key = HMAC_secretToken_admin + "/" + HMAC_secretKey_admin;

		String hmac = calculateRFC2104HMAC(data, key);

		return hmac;
	}

	public static String generateSignature_AdminTokenAuth(String token, String timestamp, String uniqueByCall) throws java.security.SignatureException
	{
		String data = createData_AdminTokenAuth(token, timestamp, uniqueByCall);

		// Ends with "/" and the admin token, like the user token key.
		String key = HMAC_secretToken_admin + "/" + HMAC_secretKey_admin + "/" + token;

		String hmac = calculateRFC2104HMAC(data, key);

		return hmac;
	}

	//FOR LOADBALANCLER
	public static String generateSignature_LoadbalancerAuth(String id, String type, String timestamp, String token) throws java.security.SignatureException
	{
		String data = createData_LoadbalancerAuth(id, type, timestamp, token);

		// The token enters both the key and the signed text, so both must use the same value.
		String key = HMAC_secretToken_loadbalancer + "/" + HMAC_secretKey_loadbalancer + "/" + token;

		String hmac = calculateRFC2104HMAC(data, key);

		return hmac;
	}

	//FOR FORGOT ADMIN PASSWORD
	public static String generateSignature_ForgotPasswordAdminAuth(String token, String timestamp, String newPasswordOrUsername) throws SignatureException
	{
		String data = createData_ForgotPasswordAdminAuth(token, timestamp, newPasswordOrUsername);

		// The reset token forms the last key segment, as in the other token-based keys.
		String key = HMAC_secretToken_forgotPasswordAdmin + "/" + HMAC_secretKey_forgotPasswordAdmin + "/" + token;

		String hmac = calculateRFC2104HMAC(data, key);

		return hmac;
	}
	
	//FOR WEBUSERS
	public static String generateSignature_WebUserBasicAuth(String username, String password, String timestamp) throws java.security.SignatureException
	{
		String data = createData_WebUserBasicAuth(username, password, timestamp);
		// Web key without a request token, used only for basic web sign-in.
		String key = HMAC_secretToken_web + "/" + HMAC_secretKey_web;

		String hmac = calculateRFC2104HMAC(data, key);

		return hmac;
	}

	public static String generateSignature_WebUserTokenAuth(String token, String timestamp, String uniqueByCall) throws java.security.SignatureException
	{
		String data = createData_WebUserTokenAuth(token, timestamp, uniqueByCall);

		// Ends with "/" and the session token.
		String key = HMAC_secretToken_web + "/" + HMAC_secretKey_web + "/" + token;

		String hmac = calculateRFC2104HMAC(data, key);

		return hmac;
	}
	
	//FOR STB MAC ADDRESS
	public static String generateSignature_STBMacAddressAuth(String macAddress, String timestamp, String uniqueByCall) throws java.security.SignatureException
	{
		String data = createData_STBMacAddressAuth(macAddress, timestamp, uniqueByCall);
		// Uses the user key with no request token, exactly like user basic auth.
		String key = HMAC_secretToken + "/" + HMAC_secretKey;

		String hmac = calculateRFC2104HMAC(data, key);

		return hmac;
	}

	// CONCATENATE HEADER SECRET TOKEN AND SIGNATURE

	//FOR USERS
	public static String generateAuthorizationHeader_UserBasicAuth(String username, String password, String device, String deviceKind, String timestamp)
			throws java.security.SignatureException
	{
		// The header takes the form "<scheme> <encoded fields>;Secret <signature>"; the scheme
		// word and its trailing space come first.
		String authorizationHeader = "BasicUser ";

		// The field order here must match the order the receiver splits in: username, password,
		// device, deviceKind, timestamp.
		String data = username + AUTH_SPLITTER + password + AUTH_SPLITTER + device + AUTH_SPLITTER + deviceKind + AUTH_SPLITTER + timestamp;

		data = encode(data);
		authorizationHeader = authorizationHeader + data;
		authorizationHeader = authorizationHeader + ";Secret ";
		// The signature is computed from the same raw arguments, not from the encoded data, so
		// both halves describe identical values.
		String secret = generateSignature_UserBasicAuth(username, password, device, deviceKind, timestamp);
		authorizationHeader = authorizationHeader + secret;

		return authorizationHeader;
	}

	public static String generateAuthorizationHeader_UserTokenAuth(String token, String device, String timestamp) throws SignatureException
	{
		Logger.log("generateAuthorizationHeader_UserTokenAuth");
		Logger.log("generateAuthorizationHeader_UserTokenAuth timestamp " + timestamp);
		String authorizationHeader = "TokenUser ";

		// Drawn once and passed to both the header data and the signature; a second call to
		// generateUniqueStringByCall would make the two halves disagree.
		String uniqueByCall = generateUniqueStringByCall();
		String data = token + AUTH_SPLITTER + device + AUTH_SPLITTER + timestamp + AUTH_SPLITTER + uniqueByCall;
		data = encode(data);
		authorizationHeader = authorizationHeader + data;
		authorizationHeader = authorizationHeader + ";Secret ";

		// Calcul the signature
		String secret = generateSignature_UserTokenAuth(token, device, timestamp, uniqueByCall);
		authorizationHeader = authorizationHeader + secret;

		//replace output of encode() where "+" is replace by "~"
		String updatedAuthorizationHeader = authorizationHeader.replace('+', '~');
		return updatedAuthorizationHeader;
	}

	public static String generateAuthorizationHeader_UserCreateAuth(String device, String resellerId, String timestamp) throws java.security.SignatureException
	{
		// Device creation sends only device, reseller and timestamp; there are no user credentials
		// yet.
		String authorizationHeader = "BasicUserDevice ";

		String data = device + AUTH_SPLITTER + resellerId + AUTH_SPLITTER + timestamp;

		data = encode(data);
		authorizationHeader = authorizationHeader + data;
		authorizationHeader = authorizationHeader + ";Secret ";
		String secret = generateSignature_UserCreateDeviceAuth(device, resellerId, timestamp);
		authorizationHeader = authorizationHeader + secret;

		return authorizationHeader;
	}

	public static String generateAuthorizationHeader_UserCreateUsernamePasswordAuth(String username, String password, String resellerId, String timestamp)
			throws java.security.SignatureException
	{
		// Its own scheme word keeps this header apart from the device-create one, even though both
		// sign with the same key.
		String authorizationHeader = "BasicUserUsernamePass ";

		String data = username + AUTH_SPLITTER + password + AUTH_SPLITTER + resellerId + AUTH_SPLITTER + timestamp;

		data = encode(data);
		authorizationHeader = authorizationHeader + data;
		authorizationHeader = authorizationHeader + ";Secret ";
		String secret = generateSignature_UserCreateUsernamePasswordAuth(username, password, resellerId, timestamp);
		authorizationHeader = authorizationHeader + secret;

		return authorizationHeader;
	}

	//FOR ADMINS
	public static String generateAuthorizationHeader_AdminBasicAuth(String username, String password, String timestamp) throws java.security.SignatureException
	{
		// Same layout as the user basic header, without device fields.
		String authorizationHeader = "BasicAdmin ";

		String data = username + AUTH_SPLITTER + password + AUTH_SPLITTER + timestamp;

		data = encode(data);
		authorizationHeader = authorizationHeader + data;
		authorizationHeader = authorizationHeader + ";Secret ";
		String secret = generateSignature_AdminBasicAuth(username, password, timestamp);
		authorizationHeader = authorizationHeader + secret;

		return authorizationHeader;
	}

	public static String generateAuthorizationHeader_AdminTokenAuth(String token, String timestamp) throws java.security.SignatureException
	{
		String authorizationHeader = "TokenAdmin ";

		// One per-call value, shared by the data and the signature. Unlike the user token header,
		// no "+" to "~" swap is applied here.
		String uniqueByCall = generateUniqueStringByCall();
		String data = token + AUTH_SPLITTER + timestamp + AUTH_SPLITTER + uniqueByCall;

		data = encode(data);
		authorizationHeader = authorizationHeader + data;
		authorizationHeader = authorizationHeader + ";Secret ";

		// Calcul the signature
		String secret = generateSignature_AdminTokenAuth(token, timestamp, uniqueByCall);
		authorizationHeader = authorizationHeader + secret;

		return authorizationHeader;
	}

	//FOR LOADBALANCER
	public static String generateAuthorizationHeader_LoadbalancerAuth(String id, String type, String timestamp, String token) throws java.security.SignatureException
	{
		// The scheme is followed by "_" rather than a space, so the encoded data comes straight
		// after "Loadbalancer_".
		String authorizationHeader = "Loadbalancer" + "_";

		String data = id + AUTH_SPLITTER + type + AUTH_SPLITTER + timestamp + AUTH_SPLITTER + token;
		data = encode(data);
		authorizationHeader = authorizationHeader + data;
		authorizationHeader = authorizationHeader + ";Secret ";
		// The signature comes from the raw id, type, timestamp and token, the same four values
		// that were joined above.
		String secret = generateSignature_LoadbalancerAuth(id, type, timestamp, token);
		authorizationHeader = authorizationHeader + secret;

		return authorizationHeader;
	}

	//FOR FORGOT ADMIN PASSWORD
	public static String generateAuthorizationHeader_ForgotPasswordAdminAuth(String token, String timestamp, String newPasswordOrUsername)
			throws java.security.SignatureException
	{
		String authorizationHeader = "ForgotPasswordAdmin ";

		// The new password or username travels Base64-encoded in the header and also signed in the
		// Secret part.
		String data = token + AUTH_SPLITTER + timestamp + AUTH_SPLITTER + newPasswordOrUsername;

		data = encode(data);
		authorizationHeader = authorizationHeader + data;
		authorizationHeader = authorizationHeader + ";Secret ";
		String secret = generateSignature_ForgotPasswordAdminAuth(token, timestamp, newPasswordOrUsername);
		authorizationHeader = authorizationHeader + secret;

		return authorizationHeader;
	}

	//FOR WEBUSERS
	public static String generateAuthorizationHeader_WebUserBasicAuth(String username, String password, String timestamp) throws java.security.SignatureException
	{
		String authorizationHeader = "BasicWebUser ";

		// Fields are joined in the same order in which the signed text lists them: username,
		// password, timestamp.
		String data = username + AUTH_SPLITTER + password + AUTH_SPLITTER + timestamp;

		data = encode(data);
		authorizationHeader = authorizationHeader + data;
		authorizationHeader = authorizationHeader + ";Secret ";
		String secret = generateSignature_WebUserBasicAuth(username, password, timestamp);
		authorizationHeader = authorizationHeader + secret;

		return authorizationHeader;
	}

	public static String generateAuthorizationHeader_WebUserTokenAuth(String token, String timestamp) throws java.security.SignatureException
	{
		String authorizationHeader = "TokenWebUser ";

		// Fresh per-call value, reused for the signature below; the header keeps any "+"
		// characters.
		String uniqueByCall = generateUniqueStringByCall();
		String data = token + AUTH_SPLITTER + timestamp + AUTH_SPLITTER + uniqueByCall;

		data = encode(data);
		authorizationHeader = authorizationHeader + data;
		authorizationHeader = authorizationHeader + ";Secret ";

		// Calcul the signature
		String secret = generateSignature_WebUserTokenAuth(token, timestamp, uniqueByCall);
		authorizationHeader = authorizationHeader + secret;

		return authorizationHeader;
	}

	// change password
	public static String generateHeader_ChangePasswordData(String oldPassword, String newPassword)
	{
		// This header has no ";Secret" part and no signature; it is only Base64 of the two
		// passwords joined by AUTH_SPLITTER.
		String header = "Data ";

		String data = oldPassword + AUTH_SPLITTER + newPassword;

		data = encode(data);
		header = header + data;

		return header;
	}
	
	
	//FOR STB WITH MAC ADDRESS
	public static String generateAuthorizationHeader_STBMacAddressAuth(String macAddress, String timestamp) throws java.security.SignatureException
	{
		String authorizationHeader = "STBMacAddress ";

		// One unique value per call, shared by the encoded data and the signature.
		String uniqueByCall = generateUniqueStringByCall();
		String data = macAddress + AUTH_SPLITTER + timestamp + AUTH_SPLITTER + uniqueByCall;

		data = encode(data);
		authorizationHeader = authorizationHeader + data;
		authorizationHeader = authorizationHeader + ";Secret ";

		// Calcul the signature
		String secret = generateSignature_STBMacAddressAuth(macAddress, timestamp, uniqueByCall);
		authorizationHeader = authorizationHeader + secret;

		//replace output of encode() where "+" is replace by "~"
		String updatedAuthorizationHeader = authorizationHeader.replace('+', '~');
		
		// Like the user token header, "+" in both the data and the signature has been replaced by
		// "~" before returning.
		return updatedAuthorizationHeader;
	}

}
