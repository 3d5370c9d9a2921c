/*
 * Static helpers that turn app-level calls into library requests. Each one builds a request from
 * LBRequestFactory with the session token and device UID held by the WrapperInterface, fills it
 * in, sends it through a new Wrapper, and then filters the reply. A reply is returned only when it
 * is non-null and either carries no error or the interface's errorHandler accepts the error; in
 * every other case the helper returns null. Most helpers then store the reply's token as the new
 * session token, so each call runs with the token left by the one before it. doGetDatas saves a
 * userDataToken that doSaveDatas and doDeleteAccount send later, so it has to succeed before
 * either of them.
 */
package org.belrovan.comunicationwrapper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.belrovan.comunicationlibrary.LBBase64Encoder;
import org.belrovan.comunicationlibrary.request.AlertManagementRequest;
import org.belrovan.comunicationlibrary.request.CheckRequest;
import org.belrovan.comunicationlibrary.request.GetUserDataRequest;
import org.belrovan.comunicationlibrary.request.LBRequestFactory;
import org.belrovan.comunicationlibrary.request.LoginRequest;
import org.belrovan.comunicationlibrary.request.RegisterRequest;
import org.belrovan.comunicationlibrary.request.RouteManageRequest;
import org.belrovan.comunicationlibrary.request.SaveUserDataRequest;
import org.belrovan.comunicationlibrary.request.SensorsPostRequest;
import org.belrovan.comunicationlibrary.request.UpdateCodeRequest;
import org.belrovan.comunicationlibrary.response.AvatarResponse;
import org.belrovan.comunicationlibrary.response.GetUserDataResponse;
import org.belrovan.comunicationlibrary.response.LoginResponse;
import org.belrovan.comunicationlibrary.response.SimpleResponse;
import org.belrovan.comunicationlibrary.serializableObject.Addres;
import org.belrovan.comunicationlibrary.serializableObject.Sensor;
import org.belrovan.comunicationlibrary.serializableObject.UserData;

public class Requester {

	/**
	 * Adapter that hands the library's Base64 calls to the WrapperInterface; every sensors post
	 * request built here gets one.
	 */
	static class myB64 implements LBBase64Encoder{
		private final WrapperInterface wi;
		public myB64(WrapperInterface wi){
			this.wi=wi;
		}
		@Override
		public String base64encode(byte[] mBuf) {
			return wi.base64Encode(mBuf);
		}

		@Override
		public byte[] base64Decode(String sHmacData) {
			return wi.base64Decode(sHmacData);
		}
	}


	/**
	 * Sends an alert request with an operation code and timestamp, plus an optional location and
	 * sensor string.
	 */
	public static SimpleResponse doAccidentPost(final WrapperInterface wi, final int operation,final long timestamp,final Double latitude, final Double longitude, final String sensors) {
		SimpleResponse to_return=null;
		Wrapper w = new Wrapper(wi);
		AlertManagementRequest request = LBRequestFactory.getNewAlertManagerRequest(wi.getSessionToken(), wi.getDeviceUID());
		request.setOperation(operation);
		request.setTimestamp(timestamp);
		// Coordinates outside the valid ranges are left off, but the request is still sent; for
		// example, latitude 95 with longitude 10 sends no location at all.
		if( latitude != null && longitude !=null && latitude<=90 && latitude>=-90 && longitude <=180 && longitude >=-180){
			request.setLocation(latitude, longitude);
		}
		// A null sensors string leaves the sensor field of the request unset.
		if(sensors != null){
			request.setSensor(sensors);
		}
		to_return = w.doAlertManagementRequest(request);
		// If errorHandler returns true for an error reply, that reply is still returned and its
		// token stored. If it returns false, the reply is dropped and the stored session token
		// stays as it was.
		if(to_return !=null && (!to_return.isError() || wi.errorHandler(to_return.getError()))){
			wi.storeSessionToken(to_return.getToken());
			return to_return;
		}
		return null;
	}

	/**
	 * Same as the longer overload but never sets a location or sensor string.
	 */
	public static SimpleResponse doAccidentPost(final WrapperInterface wi, final int operation,final long timestamp) {
		SimpleResponse to_return=null;
		Wrapper w = new Wrapper(wi);
		AlertManagementRequest request = LBRequestFactory.getNewAlertManagerRequest(wi.getSessionToken(), wi.getDeviceUID());
		request.setOperation(operation);
		request.setTimestamp(timestamp);

		to_return = w.doAlertManagementRequest(request);
		if(to_return !=null && (!to_return.isError() || wi.errorHandler(to_return.getError()))){
			wi.storeSessionToken(to_return.getToken());
			return to_return;
		}
		return null;
	}

	/**
	 * Posts one sensors request: one Sensor for each intertempo entry, then a single Sensor
	 * holding the remaining readings. Each reading is set only when it differs from its
	 * Sensor.DEF_* value.
	 */
	public static AvatarResponse doPostDatas(final WrapperInterface wi,final long timestamp, final Double latitude, final Double longitude, final double temperature, final int steps, final int pulse, final Map<Long, Integer> intertempos, final boolean speakerphone, final double accAvg){
		AvatarResponse to_return = null;
		Wrapper w = new Wrapper(wi);
		SensorsPostRequest request = LBRequestFactory.getNewSensorsPostRequest(wi.getSessionToken(), wi.getDeviceUID(), new myB64(wi));
		request.setTimestamp(timestamp);

		// Sensors are added straight into the list the request owns, so they are sent with it.
		List<Sensor> sensors = request.getSensors();
		Sensor s;

		// Each map entry becomes its own Sensor whose timestamp is the key and whose intertempo is
		// the value; for example, {1000=850, 1850=870} adds two sensors. These come before the
		// summary sensor.
		if(intertempos!=null){
			for(Long l:intertempos.keySet()){
				s=new Sensor();
				s.setTimestamp(l);
				s.setIntertempo(intertempos.get(l));
				sensors.add(s);
			}
		}

		// The summary sensor gets no timestamp of its own; only the request carries the timestamp
		// argument.
		s=new Sensor();
		if( latitude != null && longitude !=null && latitude<=90 && latitude>=-90 && longitude <=180 && longitude >=-180){
			s.setLocation(latitude, longitude);
		}
		// -257 and -1 mark values that are not available
		if(temperature != Sensor.DEF_TEMPERATURE){
			s.setTemperature(temperature);
		}
		if(steps != Sensor.DEF_STEPS){
			s.setSteps(steps);
		}
		if(pulse != Sensor.DEF_PULSE){
			s.setPulse(pulse);
		}

		// Speakerphone is written only when true, so false leaves the sensor's own default in
		// place.
		if(speakerphone){
			s.setSpeakerphone(speakerphone);
		}

		if(accAvg != Sensor.DEF_ACCAVG){
			s.setAccAvg(accAvg);
		}
		// The summary sensor is always added, even when no reading passed its check.
		sensors.add(s);
		to_return = w.doSensorPostRequest(request);
		if(to_return !=null && (!to_return.isError() || wi.errorHandler(to_return.getError()))){
			wi.storeSessionToken(to_return.getToken());
			return to_return;
		}
		return null;
	}

	/**
	 * Posts a route as one sensors request with one located Sensor per point; the three lists are
	 * read in parallel by index.
	 */
	public static AvatarResponse doRoutePost(final WrapperInterface wi, final List<Double> latitude,final List<Double> longitude,final List<Long> timestamp) {
		AvatarResponse to_return = null;
		Wrapper w = new Wrapper(wi);
		SensorsPostRequest request = LBRequestFactory.getNewSensorsPostRequest(wi.getSessionToken(), wi.getDeviceUID(), new myB64(wi));

		List<Sensor> sensors = request.getSensors();
		Sensor s;
		// If any of the three lists is null, no sensors are added and an empty request is still
		// sent.
		if(latitude != null && longitude != null && timestamp != null){
			// The loop runs over timestamp, so latitude and longitude must hold at least
			// timestamp.size() non-null entries.
			for(int i=0;i< timestamp.size();i++){
				s=new Sensor();
				s.setTimestamp(timestamp.get(i));
				// A point out of range is dropped whole, timestamp included; for example,
				// latitudes [45, 100, 46] send only the first and third points.
				if(latitude.get(i)<=90 && latitude.get(i)>=-90 && longitude.get(i) <=180 && longitude.get(i) >=-180){
					s.setLocation(latitude.get(i), longitude.get(i));
					sensors.add(s);
				}
			}
		}
		to_return = w.doSensorPostRequest(request);
		if(to_return !=null && (!to_return.isError() || wi.errorHandler(to_return.getError()))){
			wi.storeSessionToken(to_return.getToken());
			return to_return;
		}else{
			return null;
		}
	}

	/**
	 * Sends a route management request with an operation code, serial and date, followed by the
	 * non-empty route data maps.
	 */
	public static SimpleResponse doRouteManagementRequest(final WrapperInterface wi, final int operation,final String serial,final long date,final List<Map<String, String>> route_data){

		SimpleResponse to_return = null;
		Wrapper w = new Wrapper(wi);
		RouteManageRequest request = LBRequestFactory.getNewRouteManageRequest(wi.getSessionToken(), wi.getDeviceUID());
		request.setRouteOperation(operation);
		request.setSerial(serial);
		request.setDate(date);
		// Null or empty maps are skipped; for example, [m1, null, {}, m2] adds only m1 and m2, in
		// that order.
		if(route_data !=null && !route_data.isEmpty()){
			for (int i=0; i< route_data.size();i++){
				if(route_data.get(i)==null || route_data.get(i).isEmpty()){
					continue;
				}else{
					request.getRouteData().add(route_data.get(i));
				}
			}
		}
		to_return = w.doRouteManageRequest(request);
		if(to_return !=null && (!to_return.isError() || wi.errorHandler(to_return.getError()))){
			wi.storeSessionToken(to_return.getToken());
			return to_return;
		}else{
			return null;
		}
	}

	/**
	 * Logs in with a username and password; on success, the token in the reply becomes the session
	 * token for later calls.
	 */
	public static LoginResponse doLoginRequest(WrapperInterface wi,	String username, String password) {
		LoginResponse to_return=null;
		Wrapper w = new Wrapper(wi);
		LoginRequest r = LBRequestFactory.getNewLoginRequest(wi.getSessionToken(), wi.getDeviceUID());
		r.setUsername(username);
		r.setPassword(password);
		// The login request type also carries logout (action 1, doLogoutUser) and password reset
		// (action 2, doPasswordResetRequest); 0 is the value sent here.
		r.setAction(0);
		r.setNeedCheck(false);
		to_return = w.doLoginRequest(r);

		if(to_return !=null && (!to_return.isError() || wi.errorHandler(to_return.getError()))){
			wi.storeSessionToken(to_return.getToken());
			return to_return;
		}else{
			return null;
		}
	}

	/**
	 * Asks for a password reset by username alone, using action 2 on a login request.
	 */
	public static SimpleResponse doPasswordResetRequest(WrapperInterface wi,	String username){
		SimpleResponse to_return=null;
		Wrapper w = new Wrapper(wi);
		LoginRequest r = LBRequestFactory.getNewLoginRequest(wi.getSessionToken(), wi.getDeviceUID());
		r.setUsername(username);
		r.setAction(2);
		r.setNeedCheck(false);
		to_return = w.doLoginRequest(r);

		// Unlike the other helpers, this one does not store the reply's token, so the session
		// token stays unchanged.
		if(to_return !=null && (!to_return.isError() || wi.errorHandler(to_return.getError()))){
			return to_return;
		}else{
			return null;
		}
	}

	/**
	 * Sends action 1 on a login request with no username or password. The reply's token is stored
	 * as the session token, as in the other helpers.
	 */
	public static SimpleResponse doLogoutUser(WrapperInterface wi) {
		SimpleResponse to_return=null;
		Wrapper w = new Wrapper(wi);
		LoginRequest r = LBRequestFactory.getNewLoginRequest(wi.getSessionToken(), wi.getDeviceUID());
		r.setAction(1);
		to_return = w.doLoginRequest(r);

		if(to_return !=null && (!to_return.isError() || wi.errorHandler(to_return.getError()))){

			wi.storeSessionToken(to_return.getToken());
			return to_return;
		}else{
			return null;
		}
	}

	/*
	 * CHECK REQUEST
	 */
	public static SimpleResponse doCheck(WrapperInterface wi){
		SimpleResponse to_return=null;
		Wrapper w = new Wrapper(wi);
		// The check request carries only the session token and device UID, and it goes through the
		// Wrapper's dedicated check call.
		CheckRequest r = LBRequestFactory.getNewCheckRequest(wi.getSessionToken(), wi.getDeviceUID());
		r.setNeedCheck(false);
		to_return = w.doCheckRequest(r);

		if(to_return !=null && (!to_return.isError() || wi.errorHandler(to_return.getError()))){
			wi.storeSessionToken(to_return.getToken());
			return to_return;
		}else{
			return null;
		}
	}

	/**
	 * Sends a bare avatar request built inline from the session token and device UID.
	 */
	public static AvatarResponse doAvatar(WrapperInterface wi) {
		AvatarResponse to_return=null;
		Wrapper w = new Wrapper(wi);
		to_return = w.doAvatarRequest(LBRequestFactory.getNewAvatarRequest(wi.getSessionToken(), wi.getDeviceUID()));

		if(to_return !=null && (!to_return.isError() || wi.errorHandler(to_return.getError()))){
			wi.storeSessionToken(to_return.getToken());
			return to_return;
		}else{
			return null;
		}
	}

	/**
	 * Saves the full user profile. It needs the userDataToken stored by a successful doGetDatas,
	 * and plusCodes must not be null because its size is read.
	 */
	public static SimpleResponse doSaveDatas(WrapperInterface wi, String name, String surname, String telephone,
			String email,long birthDate, String ice,
			String allergy, String patology, String emoType, boolean bradich,
			String gender, String height, String weight, Map<String, Addres> contextaddres, List<String> plusCodes, int redzone, int whitezone, boolean acceptSurgicalInterventions, boolean acceptTransfusion,
			boolean minor, boolean organDonor, String drug, String lang, String indoorActivity, int indoorActivityWeeklyFreq, int targetSteps, int heartRest) {
		SimpleResponse to_return=null;
		Wrapper w = new Wrapper(wi);
		SaveUserDataRequest r = LBRequestFactory.getNewSaveUserDataRequest(wi.getSessionToken(), wi.getDeviceUID());
		UserData ud = r.getUserData();
		ud.setName(name);
		ud.setSurname(surname);
		// The single telephone is stored under the key "main", and below, ice is stored under
		// "ice1".
		ud.getTelephone().put("main", telephone);

		Map<String, String> companycontactslist = ud.getCompanyContacts();
		// The first code goes under "contactphone" with no suffix and later ones under their
		// 1-based position; for example, [a, b, c] gives contactphone=a, contactphone2=b,
		// contactphone3=c.
		for(int i=0;i<plusCodes.size();i++){
			companycontactslist.put("contactphone"+(i==0?"":(i+1)), plusCodes.get(i));
		}

		ud.setEmail(email);
		ud.setBirthDate(birthDate);
		ud.getIce().put("ice1", ice);
		// Allergy, patology and, further down, drug are each added as a single list entry.
		ud.getAllergy().add(allergy);
		ud.getPatology().add(patology);
		ud.setEmoType(emoType);
		ud.setBradich(bradich);
		ud.setGender(gender);
		ud.setHeight(height);
		ud.setWeight(weight);
		Map<String, Addres> address_sent = ud.getAddres();
		// Addresses are copied key by key into the map the user data owns; a null map adds none.
		if(contextaddres != null){
			for(String key:contextaddres.keySet()){
				address_sent.put(key, contextaddres.get(key));
			}

		}
		ud.setWhitezone(whitezone);
		ud.setRedzone(redzone);

		ud.setAcceptSurgicalInterventions(acceptSurgicalInterventions);
		ud.setAcceptTransfusion(acceptTransfusion);
		ud.setMinor(minor);
		ud.setOrganDonor(organDonor);

		ud.setIndoorActivity(indoorActivity);
		ud.setIndoorActivityWeeklyFreq(indoorActivityWeeklyFreq);
		ud.setTargetSteps(targetSteps);
		ud.setHeartRest(heartRest);

		ud.getDrugs().add(drug);

		// A null lang leaves the user data's language unset.
		if(lang !=null){
			ud.setLang(lang);
		}

		// Reads the save token that doGetDatas stored under "userDataToken"; the same key is used
		// in doDeleteAccount.
		r.setSaveToken(wi.getStoredValue("userDataToken"));
		to_return = w.doSaveUserDataRequest(r);

		if(to_return !=null && (!to_return.isError() || wi.errorHandler(to_return.getError()))){
			wi.storeSessionToken(to_return.getToken());
			return to_return;
		}else{
			return null;
		}
	}

	/**
	 * Reuses the save user data request with no profile fields, marked for deletion. Like
	 * doSaveDatas, it sends the stored userDataToken.
	 */
	public static SimpleResponse doDeleteAccount(WrapperInterface wi) {
		SimpleResponse to_return=null;
		Wrapper w = new Wrapper(wi);
		SaveUserDataRequest r = LBRequestFactory.getNewSaveUserDataRequest(wi.getSessionToken(), wi.getDeviceUID());
		r.setSaveToken(wi.getStoredValue("userDataToken"));
		r.setRequestDelete(true);
		to_return = w.doSaveUserDataRequest(r);

		if(to_return !=null && (!to_return.isError() || wi.errorHandler(to_return.getError()))){
			wi.storeSessionToken(to_return.getToken());
			return to_return;
		}else{
			return null;
		}
	}

	/**
	 * Fetches the user profile with a password. It also saves the reply's save token under
	 * "userDataToken" for doSaveDatas and doDeleteAccount.
	 */
	public static GetUserDataResponse doGetDatas(WrapperInterface wi,final String password){
		GetUserDataResponse to_return=null;
		Wrapper w = new Wrapper(wi);
		GetUserDataRequest r = LBRequestFactory.getNewGetUserDataRequest(wi.getSessionToken(), wi.getDeviceUID());
		r.setPassword(password);
		to_return = w.doGetUserDataRequest(r);

		if(to_return !=null && (!to_return.isError() || wi.errorHandler(to_return.getError()))){
			// The token is stored only when present, so a reply without one keeps the token saved
			// earlier.
			if(to_return.getSaveToken()!=null){
				wi.storeValue("userDataToken", to_return.getSaveToken());
			}
			wi.storeSessionToken(to_return.getToken());
			return to_return;
		}else{
			return null;
		}
	}

	/**
	 * Registers a user and fills the same profile fields as doSaveDatas, plus minorParent. No save
	 * token is sent, and plusCodes must not be null.
	 */
	public static LoginResponse doRegisterUser(WrapperInterface wi, String name, String surname, final String telephone, String email,
			long birthDate, String ice, String allergy, String patology, String emoType,
			boolean bradich, final String gender, String height, String weight, final String username, final String password,  Map<String, Addres> contextaddres, String plusCode, List<String> plusCodes,int redzone, int whitezone, String pin, boolean acceptSurgicalInterventions,
			boolean acceptTransfusion, boolean minor, String minorParent, boolean organDonor, String drug, String lang, String indoorActivity, int indoorActivityWeeklyFreq, int targetSteps, int heartRest) {
		LoginResponse to_return=null;
		Wrapper w = new Wrapper(wi);
		RegisterRequest r = LBRequestFactory.getNewRegisterRequest(wi.getSessionToken(), wi.getDeviceUID());
		// plusCode becomes the code on the register request, while plusCodes feed the company
		// contacts below.
		r.setCode(plusCode);
		r.setUsername(username);
		r.setPassword(password);
		r.setNeedCheck(false);
		r.setPin(pin);
		UserData ud = r.getUserData();
		ud.setName(name);
		ud.setSurname(surname);
		ud.getTelephone().put("main", telephone);
		Map<String, String> companycontactslist = ud.getCompanyContacts();
		for(int i=0;i<plusCodes.size();i++){
			companycontactslist.put("contactphone"+(i==0?"":(i+1)), plusCodes.get(i));
		}

		ud.setEmail(email);
		ud.setBirthDate(birthDate);
		ud.getIce().put("ice1", ice);
		ud.getAllergy().add(allergy);
		ud.getPatology().add(patology);
		ud.setEmoType(emoType);
		ud.setBradich(bradich);
		ud.setGender(gender);
		ud.setHeight(height);
		ud.setWeight(weight);
		Map<String, Addres> address_sent = ud.getAddres();
		if(contextaddres != null){
			for(String key:contextaddres.keySet()){
				address_sent.put(key, contextaddres.get(key));
			}

		}
		ud.setWhitezone(whitezone);
		ud.setRedzone(redzone);

		ud.setAcceptSurgicalInterventions(acceptSurgicalInterventions);
		ud.setAcceptTransfusion(acceptTransfusion);
		ud.setMinor(minor);
		ud.setMinorParent(minorParent);
		ud.setOrganDonor(organDonor);

		ud.setIndoorActivity(indoorActivity);
		ud.setIndoorActivityWeeklyFreq(indoorActivityWeeklyFreq);
		ud.setTargetSteps(targetSteps);
		ud.setHeartRest(heartRest);

		ud.getDrugs().add(drug);

		if(lang !=null){
			ud.setLang(lang);
		}

		to_return = w.doRegisterRequest(r);

		if(to_return !=null && (!to_return.isError() || wi.errorHandler(to_return.getError()))){
			wi.storeSessionToken(to_return.getToken());
			return to_return;
		}else{
			return null;
		}
	}

	/**
	 * Builds a register request that carries only the username and sends it through the Wrapper's
	 * username availability call.
	 */
	public static SimpleResponse checkUsernameAvailability(WrapperInterface wi, final String username) {
		SimpleResponse to_return=null;
		Wrapper w = new Wrapper(wi);
		RegisterRequest r = LBRequestFactory.getNewRegisterRequest(wi.getSessionToken(), wi.getDeviceUID());
		r.setUsername(username);
		r.setNeedCheck(false);
		to_return = w.checkUsernameAvailability(r);

		if(to_return !=null && (!to_return.isError() || wi.errorHandler(to_return.getError()))){
			wi.storeSessionToken(to_return.getToken());
			return to_return;
		}else{
			return null;
		}
	}

	/**
	 * Builds a register request that carries only the code and sends it through the Wrapper's code
	 * availability call.
	 */
	public static SimpleResponse checkCodeAvailability(WrapperInterface wi,	final String code) {
		SimpleResponse to_return=null;
		Wrapper w = new Wrapper(wi);
		RegisterRequest r = LBRequestFactory.getNewRegisterRequest(wi.getSessionToken(), wi.getDeviceUID());
		r.setCode(code);
		r.setNeedCheck(false);
		to_return = w.checkCodeAvailability(r);

		if(to_return !=null && (!to_return.isError() || wi.errorHandler(to_return.getError()))){
			wi.storeSessionToken(to_return.getToken());
			return to_return;
		}else{
			return null;
		}
	}

	/**
	 * Sends a new code in an update code request and stores the reply's token as the session
	 * token.
	 */
	public static SimpleResponse doUpdateCode(WrapperInterface wi, final String code) {
		SimpleResponse to_return=null;
		Wrapper w = new Wrapper(wi);
		UpdateCodeRequest r = LBRequestFactory.getNewUpdateCodeRequest(wi.getSessionToken(), wi.getDeviceUID());
		r.setCode(code);
		to_return = w.doUpdateCodeRequest(r);

		if(to_return !=null && (!to_return.isError() || wi.errorHandler(to_return.getError()))){
			wi.storeSessionToken(to_return.getToken());
			return to_return;
		}else{
			return null;
		}
	}

	/**
	 * Starts a sensors request that the caller fills and later passes to the two-argument
	 * doPostDatas. It carries the session token passed at creation, and its timestamp is the
	 * current time in milliseconds.
	 */
	public static SensorsPostRequest initEmptySensorRequest(WrapperInterface wi){
		SensorsPostRequest request = LBRequestFactory.getNewSensorsPostRequest(wi.getSessionToken(), wi.getDeviceUID(), new myB64(wi));
		request.setTimestamp(new Date().getTime());
		return request;
	}

	/**
	 * Sends a prepared sensors request unchanged and applies the same reply check and token
	 * storage as the other helpers.
	 */
	public static AvatarResponse doPostDatas(WrapperInterface wi, SensorsPostRequest request){
		AvatarResponse to_return = null;
		Wrapper w = new Wrapper(wi);
		to_return = w.doSensorPostRequest(request);
		if(to_return !=null && (!to_return.isError() || wi.errorHandler(to_return.getError()))){
			wi.storeSessionToken(to_return.getToken());
			return to_return;
		}
		return null;
	}


}
