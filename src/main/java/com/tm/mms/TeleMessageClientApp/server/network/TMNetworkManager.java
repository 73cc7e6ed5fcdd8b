/*
 * Funnels the app's server calls through one shared request list. Each public builder method
 * creates a request object, points it at an endpoint made from a base in Definitions plus a path,
 * attaches its payload and passes it to executeRequest. executeRequest posts the enqueue step to
 * the main looper, and the builder returns the request to the caller at once. Requests flagged
 * serial run one at a time in the order they were added, while other requests start as soon as
 * they are queued. Each request reports back through onFinish, which drops it from the list and
 * starts the next waiting serial request; cancellation finds requests by the listener that fired
 * them.
 */
package com.tm.mms.TeleMessageClientApp.server.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.tm.mms.TeleMessageClientApp.data.Contact;
import com.tm.mms.TeleMessageClientApp.gcm.Definitions;
import com.tm.mms.TeleMessageClientApp.server.network.requests.ActivateUserRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.CheckLoginRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.ConfirmCommandRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.DiscoveryRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.GetServerTimeRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.GetUserUpdatesRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.IPIsAliveRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.IPSignUpRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.IsAliveRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.ResetPasswordRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.RetrieveOneTimePINRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.SignUpRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.SilentRetrieveCredentialsRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.SilentRetrievePasswordRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.SilentUpdatePasswordRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMAddWebRtcUser;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMCreateGroupRequset;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMDownloadMultimediaRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMEnsureIPRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetFolderUpdateRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetGroupAvatarRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetGroupOperations;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetGroups;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetInboxRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetSendGlobalGroupMessageRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetSendGroupMessageRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetSendMessageRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetSiblingsRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMGetUserDetails;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMLogRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMUpdateGroupRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMUpdateMessageOperationRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMUpdateUserRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMUpdateVersionRequest;
import com.tm.mms.TeleMessageClientApp.server.network.requests.TMgetAddressBookOperations;
import com.tm.mms.TeleMessageClientApp.server.network.requests.UpdateUserStatusToLockedRequest;
import com.tm.mms.TeleMessageClientApp.utils.FlavourFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Singleton class to force the execution the requests as a queue one after each other.
 */
public class TMNetworkManager implements ITMNetorkManager {

    /** An array to hold on the request and to cancel. */
    private ArrayList<TMRequest> _array;

    /** The singleton instance. */
    private static TMNetworkManager _instance;

    /**
     * Private constructor for TMNetworkManager
     */
    private TMNetworkManager() {
        // The list holds every request that is running or waiting, serial or not, in the order it
        // was added. onFinish depends on this order to pick which serial request runs next.
        this._array = new ArrayList<TMRequest>();
    }

    /**
     * Method to get the singleton instance.
     * @return The instance of the TMNetworkManager.
     */
    public static TMNetworkManager getInstance() {
        // The null check and the creation happen under the class lock, so two threads calling
        // getInstance at once cannot build two managers with separate request lists.
        synchronized (TMNetworkManager.class) {
            if( _instance == null ) _instance = new TMNetworkManager();
        }
        // The return is outside the lock; once the instance is set it is never replaced.
        return _instance;
    }

    /**
     * Queues the request on the main thread. A serial request is only started
     * when no other serial request is already queued.
     * @param req The request that we want to fire.
     */
    private void executeRequest(Context context, final TMRequest req) {
        // The handler uses the main looper reached through the given context. Every enqueue and
        // every posted cancel therefore runs on the main thread, one after another, which keeps
        // their reads and writes of the shared list in order.
        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {

                    // Non-serial requests keep this true and start as soon as this runnable runs.
                    // For a serial request the flag turns false if any serial request is already
                    // in the list, whether it is running or still waiting.
                    boolean startRequest = true;
                    // For example, serial A is running when serial B arrives: A is found, so B is
                    // added but not started. A non-serial C arriving next skips the scan and
                    // starts at once, while A is still running.
                    if( req.workSerial() == true ) {
                        for( TMRequest request : _array) {
                            if( request.workSerial() == true) {
                                startRequest = false;
                                break;
                            }
                        }
                    }
                    // The request is added even when it is not started. onFinish later finds it in
                    // the list and starts it, and adding at the end keeps serial requests first
                    // in, first out.
                    _array.add(req);
                    if( startRequest == true) req.startRequest();
                }
        };
        // Because this is posted rather than run directly, the request is neither in the list nor
        // started when the builder method returns it, even if the builder was called on the main
        // thread.
        mainHandler.post(myRunnable);
    }

    /* ITMNetworkManager implmentation. */
    /**
     * The interface method to call from the TMRequest when the TMRequest is finished.
     * @param req The TMRequest that is finised.
     */
    @Override
    public void onFinish(TMRequest req) {
        // The finished request is removed first, so the scan below cannot pick it again and
        // restart it.
        _array.remove(req);
        // Only the end of a serial request starts another one. A non-serial request finishing
        // leaves waiting serial requests untouched, because they are waiting on the running serial
        // request, not on it.
        if( req.workSerial() == true) {
            for( TMRequest request : _array) {
                if( request.workSerial() == true) {
                    // The first serial request left in the list is the earliest-added one that is
                    // waiting. In the example above, A finishing removes A, finds B before any
                    // later serial request, and starts B.
                    request.startRequest();
                    // Stopping after one start keeps at most one serial request running at a time.
                    break;
                }
            }
        }
    }

    /**
     * The interface method to call when we need to cancel all the request that we have.
     */
    @Override
    public void cancelAllRequest() {
        // Each request in the list triggers a full scan for its listener, so a listener that fired
        // n requests has them all cancelled, and its requests are visited n times in total.
        for(TMRequest request : _array) {
            executeCancelRequest(request.getListener());
        }
    }

    /**
     * The method to handle the cancel request.
     *
     * @param listener The object that called to fire the request(TMRequest).
     */
    private void executeCancelRequest(ITMRequest listener) {
        // The size is read once before the loop, and the list is read by index rather than through
        // an iterator.
        int _count = _array.size();
        for( int index=0; index <_count; index++) {
            TMRequest request = _array.get(index);
            // Listeners are compared by reference, so only requests fired with this exact listener
            // object are cancelled. Requests from an equal but different listener object stay
            // untouched.
            if( request.getListener() == listener) request.cancelRequest();
        }
    }

    /**
     * The method that the caller used to cancel the request(TMRequest) by sendng the listener object.
     * @param context
     * @param listener The object that called to fire the request(TMRequest).
     */
    public void cancelRequest(Context context, ITMRequest listener) {
        Handler mainHandler = new Handler(context.getMainLooper());

        // The parameter is copied into a final local so the anonymous Runnable below can capture
        // it.
        final ITMRequest cancelListener = listener;
        // Off the main thread the cancel is posted to the same looper as executeRequest. It then
        // runs after any request this thread queued earlier, and will find it. On the main thread
        // it runs at once, and is posted as well, so a request whose executeRequest post has not
        // run yet is cancelled too.
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                executeCancelRequest(cancelListener);
            }
        };
        if (Looper.getMainLooper().getThread() != Thread.currentThread()){


            mainHandler.post(myRunnable);
        } else {
            executeCancelRequest(cancelListener);
            mainHandler.post(myRunnable);
        }
    }

    /**
     * The interface method to fire the execution of the request to get the inbox.
     * @param listener
     */
    public TMRequest getInboxRequest(Context context, ITMRequest listener) {
        // The inbox request is built through FlavourFactory rather than directly, so the concrete
        // request class can vary by build flavour; only the URL is set here.
        TMGetInboxRequest inboxRequest = FlavourFactory.instance().createInboxRequest(context,listener, this);
        inboxRequest.setUrl(Definitions.inboxBase + "getInboxMessagesAndConfirm");
        // The returned request can be passed straight to cancelRequest, because a cancel posted
        // from the same thread runs after this enqueue.
        this.executeRequest(context, inboxRequest);
        //Add the request to the array
        return inboxRequest;
    }

    /**
     * Here we create the send request.
     *
     * @param context - the context
     * @param listener listener we use to send the info back
     * @param source - the message id.
     *
     * @return the generate request
     */
    public TMRequest getSendMessageFormRequest (Context context, ITMRequest listener, Long source, Long accountId){

        // The account id goes to the factory with the request, while the message id passed as
        // source is attached as the payload on the next lines.
        TMRequest sendRequest = FlavourFactory.instance().createSentRequest(context, listener, this, accountId);
        sendRequest.setUrl(Definitions.messageBase + "send");
        sendRequest.setMessageData(source);

        this.executeRequest(context, sendRequest);
        //add the request into the array

        return sendRequest;

    }

    /**
     * Fires the request that fetches the folder updates.
     * @param context
     * @param listener
     * @return
     */
    public TMRequest getUpdateFolderRequest(Context context, ITMRequest listener) {
        TMGetFolderUpdateRequest inboxRequest = new TMGetFolderUpdateRequest(context,listener, this);
        // The folder update uses the message base, not the user base used by the other sync calls
        // below.
        inboxRequest.setUrl(Definitions.messageBase + "getMessageOperationSlim");
        this.executeRequest(context, inboxRequest);
        //Add the request to the array
        return inboxRequest;
    }


    public TMRequest ensureIPRequest(Context context, ITMRequest listener) {

        TMEnsureIPRequest ensureIPRequest = new TMEnsureIPRequest(context,listener, this);
        // Its only input is the listener; no payload is attached before queuing.
        ensureIPRequest.setUrl(Definitions.userBase + "ensureIPDevice");
        this.executeRequest(context, ensureIPRequest);

        return ensureIPRequest;

    }

    public TMRequest getLogRequest(Context context, ITMRequest listener, Map<String, File> fileMap) {
        TMLogRequest logRequest = new TMLogRequest(context, listener, this);
        // Log files go to the same "send" endpoint as ordinary messages, with the file map as the
        // payload.
        logRequest.setUrl(Definitions.messageBase + "send");
        logRequest.setMessageData(fileMap);
        this.executeRequest(context, logRequest);
        return logRequest;
    }

    public TMRequest getUserUpdatesRequest(Context context, ITMRequest listener) {
        GetUserUpdatesRequest updateRequest = new GetUserUpdatesRequest(context,listener,this);
        updateRequest.setUrl(Definitions.userBase + "getAppSettings");
        this.executeRequest(context, updateRequest);

        return updateRequest;
    }

    public TMRequest confirmCommandRequest(Context context,  ITMRequest listener, int cmdID, int status) {
        ConfirmCommandRequest cmdRequest = new ConfirmCommandRequest(context, listener, this);
        cmdRequest.setUrl(Definitions.userBase + "confirmUserOperation");
        // The command id is the payload and the status is set separately, so both must be given
        // before the request is queued.
        cmdRequest.setMessageData(cmdID);
        cmdRequest.setStatus(status);
        this.executeRequest(context, cmdRequest);
        return cmdRequest;

    }

    public TMRequest isAliveRequest(Context context, ITMRequest listener, List<String> toNumber) {
        IsAliveRequest isAliveRequest = new IsAliveRequest(context, listener, this);
        // The same "validateDevices" endpoint serves isAliveRequest, isAliveIPRequest and
        // discoveryRequest; they differ only in the request class and payload type.
        isAliveRequest.setUrl(Definitions.userBase + "validateDevices");
        isAliveRequest.setMessageData(toNumber);
        this.executeRequest(context, isAliveRequest);

        return isAliveRequest;
    }

    public TMRequest getSendMessageRequest(Context context, ITMRequest listener, Object toJson) {
        TMGetSendMessageRequest sendMessageRequest = new TMGetSendMessageRequest(context, listener, this);
        sendMessageRequest.setUrl(Definitions.messageBase + "send");
        sendMessageRequest.setMessageData(toJson);
        // This pre-send step runs on the calling thread, synchronously, before the request is
        // handed to the queue, so whatever it does is finished before the request can start.
        sendMessageRequest.preExecuteActionIfneed();
        this.executeRequest(context, sendMessageRequest);

        return sendMessageRequest;

    }

    public TMRequest updateMessageOperationRequest(Context context, ITMRequest listener, HashSet<Long> messageIDs) {

        TMUpdateMessageOperationRequest updateMessageOperationRequest = new TMUpdateMessageOperationRequest(context, listener, this);
        // The set of message ids is attached whole as the payload.
        updateMessageOperationRequest.setUrl(Definitions.messageBase + "updateMessageOperation");
        updateMessageOperationRequest.setMessageData(messageIDs);
        this.executeRequest(context, updateMessageOperationRequest);

        return updateMessageOperationRequest;
    }

    public TMRequest getCurrentTimeRequest(Context context, ITMRequest listener) {

        GetServerTimeRequest currentTimeRequest = new GetServerTimeRequest(context, listener,this);
        currentTimeRequest.setUrl(Definitions.userBase + "getCurrentTime");
        this.executeRequest(context, currentTimeRequest);

        return currentTimeRequest;

    }

    public TMRequest isAliveIPRequest(Context context, ITMRequest listener, Object toJson) {
        // This takes an already-built JSON object, while isAliveRequest takes a list of numbers
        // for the same endpoint.
        IPIsAliveRequest isAliveIPRequest = new IPIsAliveRequest(context,listener,this);
        isAliveIPRequest.setUrl(Definitions.userBase + "validateDevices");
        isAliveIPRequest.setMessageData(toJson);
        this.executeRequest(context, isAliveIPRequest);

        return isAliveIPRequest;
    }

    public TMRequest getIPSignUpRequest(Context context, ITMRequest listener, String toJson) {
        IPSignUpRequest ipSignUpRequest = new IPSignUpRequest(context, listener, this);
        // IP sign-up and the plain signUpRequest below hit the same "signUpUser" endpoint with
        // different request classes; this one takes a JSON string as its payload.
        ipSignUpRequest.setUrl(Definitions.userBase + "signUpUser");
        ipSignUpRequest.setMessageData(toJson);
        this.executeRequest(context, ipSignUpRequest);

        return ipSignUpRequest;

    }
    public TMRequest TmGroupCreate(Context context, ITMRequest listener, Map<String, Object> toJson) {
        TMCreateGroupRequset tmGroupCreate = new TMCreateGroupRequset(context,listener,this);
        // Group creation posts to "updateGroupOperations", the same endpoint as the three
        // getUpdateGroupRequest overloads, but with its own request class and a map payload.
        tmGroupCreate.setUrl(Definitions.groupBase + "updateGroupOperations");
        tmGroupCreate.setMessageData(toJson);
        this.executeRequest(context, tmGroupCreate);

        return tmGroupCreate;

    }


    public TMRequest TMGetSendGroupMessageRequest(Context context, ITMRequest listener,Object groupId) {
        TMGetSendGroupMessageRequest tmGetSendGroupMessageRequest = new TMGetSendGroupMessageRequest(context, listener, this);
        tmGetSendGroupMessageRequest.setUrl(Definitions.messageBase + "send");
        tmGetSendGroupMessageRequest.setMessageData(groupId);
        // As with getSendMessageRequest, the pre-send step runs on the caller's thread before
        // queuing; the global group variant below skips this call.
        tmGetSendGroupMessageRequest.preExecuteActionIfneed();
        this.executeRequest(context, tmGetSendGroupMessageRequest);

        return tmGetSendGroupMessageRequest;

    }

    public TMRequest TMGetSendGlobalGroupMessageRequest(Context context, ITMRequest listener,Object groupId) {
        TMGetSendGlobalGroupMessageRequest tmGetSendGroupMessageRequest = new TMGetSendGlobalGroupMessageRequest(context, listener, this);
        tmGetSendGroupMessageRequest.setUrl(Definitions.messageBase + "send");
        tmGetSendGroupMessageRequest.setMessageData(groupId);
        // No pre-send step is called here, unlike the single and group send requests.
        this.executeRequest(context, tmGetSendGroupMessageRequest);

        return tmGetSendGroupMessageRequest;

    }

    public TMRequest TMGetGroupAvatarRequest(Context context, ITMRequest listener, long groupId) {
        // The group id is given to the request object and also used in the URL below.
        TMGetGroupAvatarRequest groupAvatarRequest = new TMGetGroupAvatarRequest(context,listener,this,groupId);
        // The group id is appended as a path segment. For example, group 42 gives groupBase +
        // "getGroupImage/42".
        groupAvatarRequest.setUrl(Definitions.groupBase + "getGroupImage" + "/" + groupId);
        this.executeRequest(context, groupAvatarRequest);
        return groupAvatarRequest;
    }
    /*
    * Signup
    * */

    public TMRequest retrieveOneTimePinRequest(Context context, ITMRequest listener, String userName, boolean isVoice) {
        // The voice flag goes to the request constructor rather than into the payload; the payload
        // is only the user name.
        RetrieveOneTimePINRequest oneTimePinRequest = new RetrieveOneTimePINRequest(context, listener, this, isVoice);
        oneTimePinRequest.setUrl(Definitions.userBase + "retrieveOneTimePINExt");
        oneTimePinRequest.setMessageData(userName);
        this.executeRequest(context, oneTimePinRequest);

        return oneTimePinRequest;
    }

    public TMRequest silentRetrievePasswordRequest(Context context, ITMRequest listener, String userName, String oneTimePassword) {
        SilentRetrievePasswordRequest silentRequest = new SilentRetrievePasswordRequest(context, listener, this);
        silentRequest.setUrl(Definitions.userBase + "silentRetrievePassword");
        // The array order is user name first, then the one-time password.
        silentRequest.setMessageData(new String[] {userName, oneTimePassword});
        this.executeRequest(context, silentRequest);

        return silentRequest;
    }

    public TMRequest signUpRequest(final Context context, final ITMRequest listener, String userName) {
        SignUpRequest signUpRequest = new SignUpRequest(context, listener, this);
        signUpRequest.setUrl(Definitions.userBase + "signUpUser");
        signUpRequest.setMessageData(userName);
        this.executeRequest(context, signUpRequest);

        return signUpRequest;

    }

    public TMRequest checkLoginRequest(final Context context, final ITMRequest listener,
                                       String userName, String password) {

        CheckLoginRequest checkLoginRequest = new CheckLoginRequest(context,listener, this);
        checkLoginRequest.setUrl(Definitions.userBase + "checkLogin");
        // Credentials are sent as a two-element array, user name then password; lock, silent
        // reset, activate and deactivate below use the same order.
        checkLoginRequest.setMessageData(new String[] {userName,password});
        this.executeRequest(context, checkLoginRequest);

        return checkLoginRequest;
    }

    public TMRequest updateUserStatusToLockedRequest(Context context, ITMRequest listener, String userName, String password) {

        UpdateUserStatusToLockedRequest setUserLockedRequest = new UpdateUserStatusToLockedRequest(context, listener, this);
        setUserLockedRequest.setUrl(Definitions.userBase + "lockUser");
        setUserLockedRequest.setMessageData(new String[] {userName,password});
        this.executeRequest(context, setUserLockedRequest);
        return setUserLockedRequest;
    }

    public TMRequest silentUpdatePasswordRequest(Context context, ITMRequest listener, String userName, String password) {
        SilentUpdatePasswordRequest changePasswordRequest = new SilentUpdatePasswordRequest(context,listener,this);
        changePasswordRequest.setUrl(Definitions.userBase + "silentResetPassword");
        changePasswordRequest.setMessageData(new String[] {userName,password});
        this.executeRequest(context, changePasswordRequest);
        return changePasswordRequest;
    }

    public TMRequest activateUserRequest(Context context,ITMRequest listener, String userName, String password) {
        // Activation and deactivation share ActivateUserRequest and differ only in the endpoint
        // path.
        ActivateUserRequest activateUserRequest = new ActivateUserRequest(context, listener, this);
        activateUserRequest.setUrl(Definitions.userBase + "activateApp");
        activateUserRequest.setMessageData(new String[] {userName,password});
        this.executeRequest(context,activateUserRequest);
        return activateUserRequest;
    }

    public TMRequest deactivateUserRequest(Context context,ITMRequest listener, String userName, String password) {
        ActivateUserRequest activateUserRequest = new ActivateUserRequest(context, listener, this);
        activateUserRequest.setUrl(Definitions.userBase + "deactivateApp");
        activateUserRequest.setMessageData(new String[] {userName,password});
        this.executeRequest(context,activateUserRequest);
        return activateUserRequest;
    }

    public TMRequest resetPasswordRequest(Context context, ITMRequest listener, String userName) {
        ResetPasswordRequest resetPasswordRequest = new ResetPasswordRequest(context,listener,this);
        resetPasswordRequest.setUrl(Definitions.userBase + "resetPassword");
        resetPasswordRequest.setMessageData(userName);
        this.executeRequest(context, resetPasswordRequest);
        return resetPasswordRequest;
    }

    public TMRequest silentRetrieveCredentialsRequest(Context context, ITMRequest listener, String userName,
                                                      String oneTimePass) {
        SilentRetrieveCredentialsRequest retrieveCredentialRequest = new SilentRetrieveCredentialsRequest(context,listener, this);
        retrieveCredentialRequest.setUrl(Definitions.userBase + "retrieveCredentials");
        // The payload is a four-element array: user name, the fixed strings "0" and "1", then the
        // one-time password, in that order.
        retrieveCredentialRequest.setMessageData(new String[]{userName,"0","1",oneTimePass});
        this.executeRequest(context, retrieveCredentialRequest);
        return retrieveCredentialRequest;
    }

    public TMRequest sendVersionNumberToServer(Context context, ITMRequest listener,String version)
    {
        // The version string goes to the request constructor, so unlike most builders no payload
        // setter is called.
        TMUpdateVersionRequest setVersionRequest = new TMUpdateVersionRequest(context,listener,this,version);
        setVersionRequest.setUrl(Definitions.userBase + "setAppVersion");
        this.executeRequest(context, setVersionRequest);
        return setVersionRequest;
    }

    public TMRequest updateUserRequestRequest(Context context, ITMRequest listener,ArrayList<Pair<String,String>> params) {
        TMUpdateUserRequest updateUserRequest = new TMUpdateUserRequest(context, listener, this);
        updateUserRequest.setUrl(Definitions.userBase + "updateUser");
        // The list of name and value pairs is attached whole as the payload.
        updateUserRequest.setMessageData(params);
        this.executeRequest(context,updateUserRequest);
        return updateUserRequest;
    }

    public TMRequest downloadMultimediaRequest(Context context, ITMRequest listener, Uri messageUri) {

        TMDownloadMultimediaRequest downlodMultimediaRequest = new TMDownloadMultimediaRequest(context, listener, this, messageUri);
        // No URL is set here; initialize is called with the message Uri given to the constructor,
        // on the caller's thread, before the request is queued.
        downlodMultimediaRequest.initialize();
        this.executeRequest(context, downlodMultimediaRequest);

        return downlodMultimediaRequest;
    }

    public TMRequest discoveryRequest(Context context, ITMRequest listener, List<String> numbers) {
        DiscoveryRequest discoveryRequest = new DiscoveryRequest(context, listener, this);
        // Same endpoint as the two validity checks above, with a list of numbers as the payload.
        discoveryRequest.setUrl(Definitions.userBase + "validateDevices");
        discoveryRequest.setMessageData(numbers);
        this.executeRequest(context, discoveryRequest);

        return discoveryRequest;
    }

    public TMRequest getSiblingsRequest(Context context, ITMRequest iTmRequest) {
        TMGetSiblingsRequest getSiblingRequest = new TMGetSiblingsRequest(context,iTmRequest, this);
        // This request and the address book operations request below get fixed, distinct ids; no
        // other builder in this class sets an id.
        getSiblingRequest.setID(444);
        getSiblingRequest.setUrl(Definitions.userBase + "getUserAddressBook");
        this.executeRequest(context,getSiblingRequest);

        return getSiblingRequest;
    }

    public TMRequest getAddressBookOperations(Context context, ITMRequest iTmRequest) {
        TMgetAddressBookOperations getSiblingRequest = new TMgetAddressBookOperations(context,iTmRequest, this);
        getSiblingRequest.setID(445);
        getSiblingRequest.setUrl(Definitions.userBase + "getAddressBookOperations");
        this.executeRequest(context,getSiblingRequest);

        return getSiblingRequest;
    }

    public TMRequest TMGetUserDetails(Context context, ITMRequest iTmRequest) {
        TMGetUserDetails getUserDetails = new TMGetUserDetails(context,iTmRequest, this);
        // Only the endpoint is set; the request carries no payload from this method.
        getUserDetails.setUrl(Definitions.userBase + "getUserDetails");
        this.executeRequest(context,getUserDetails);
        return getUserDetails;
    }

    public TMRequest getAllgroups(Context context, ITMRequest iTmRequest) {
        TMGetGroups getAllgroups = new TMGetGroups(context,iTmRequest, this);
        // Both group reads use the group base with no payload set here.
        getAllgroups.setUrl(Definitions.groupBase + "getGroups");
        this.executeRequest(context,getAllgroups);

        return getAllgroups;
    }

    public TMRequest getGroupOp(Context context, ITMRequest iTmRequest) {
        TMGetGroupOperations getGroupOp = new TMGetGroupOperations(context,iTmRequest, this);
        getGroupOp.setUrl(Definitions.groupBase + "getGroupOperations");
        this.executeRequest(context,getGroupOp);
        return getGroupOp;
    }


    /* ======================= Start updateGroupOperations Methods ==========================*/

    // "updateGroupOperations" with a contact list
    public TMRequest getUpdateGroupRequest (Context context, ITMRequest listener, List<Contact> contacts, long groupId, String nameOfOne) {
        // The contacts, group id and name are all given through the constructor, so no payload
        // setter is called for any of the three overloads.
        TMUpdateGroupRequest _updateGroupRequest = new TMUpdateGroupRequest(context, listener, this, contacts, groupId, nameOfOne);
        _updateGroupRequest.setUrl(Definitions.groupBase + "updateGroupOperations");
        this.executeRequest(context, _updateGroupRequest);

        return _updateGroupRequest;
    }

    // "updateGroupOperations" with a list of group ids
    public TMRequest getUpdateGroupRequest (Context context, ITMRequest listener, List<Long> groupIdList, String status) {

        // Here the request carries a list of group ids and a status string instead of contacts.
        TMUpdateGroupRequest _updateGroupRequest = new TMUpdateGroupRequest(context, listener, this, groupIdList, status);
        _updateGroupRequest.setUrl(Definitions.groupBase + "updateGroupOperations");
        this.executeRequest(context, _updateGroupRequest);

        return _updateGroupRequest;
    }

    // "updateGroupOperations" with a details map
    public TMRequest getUpdateGroupRequest (Context context, ITMRequest listener, Map<String,String> groupPhoneNumbers, long groupId) {

        // Here the request carries a map of group phone numbers and one group id.
        TMUpdateGroupRequest _updateGroupRequest = new TMUpdateGroupRequest(context, listener, this, groupPhoneNumbers, groupId);
        _updateGroupRequest.setUrl(Definitions.groupBase + "updateGroupOperations");
        this.executeRequest(context, _updateGroupRequest);

        return _updateGroupRequest;
    }

    /* ======================= End updateGroupOperations Methods ==========================*/

    /* ======================= Start addWebRtcUser Methods ==========================*/

    public TMRequest getAddWebRtcUser(Context context, ITMRequest listener) {
        TMAddWebRtcUser _addWebRTc = new TMAddWebRtcUser(context, listener, this);
        // The only request here built on callBase.
        _addWebRTc.setUrl(Definitions.callBase + "addUser");
        // Queued like every other request; whether it waits on other requests depends only on its
        // serial flag.
        this.executeRequest(context, _addWebRTc);

        return _addWebRTc;
    }

    /* ======================= Stop addWebRtcUser Methods ==========================*/
}
