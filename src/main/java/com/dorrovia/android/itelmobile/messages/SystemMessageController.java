/*
 * Keeps the app-wide view of system messages: it hands out unacknowledged messages that are still
 * in date, passes through the acknowledged-but-unsent queue, and starts the command that submits
 * them. An in-memory processed flag is set by callers through systemMessagesProcessingComplete and
 * is cleared on any logout event, so the next session starts unprocessed. The listener is
 * registered with the user profile in the constructor.
 */
package com.dorrovia.android.itelmobile.messages;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.network.NetworkCommandConfig;
import com.dorrovia.android.itelmobile.network.api.SubmitAllSystemMessagesCommand;
import com.dorrovia.android.itelmobile.user.UserProfile;
import com.dorrovia.android.itelmobile.user.UserProfileEvent;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SystemMessageController {

    private static final ItelLogger log = ItelLogger.getLogger();

    private final ItelApplication context;

    /**
     * Kept only in memory, so it reads false again after the process restarts.
     */
    private boolean systemMessagesProcessed;

    public boolean isSystemMessagesProcessed() {
        return systemMessagesProcessed;
    }

    public void systemMessagesProcessingComplete(){
        systemMessagesProcessed = true;
    }

    public void systemMessagesProcessingReset(){
        systemMessagesProcessed = false;
    }

    private final UserProfile.UserProfileEventListener userProfileEventListener = new UserProfile.UserProfileEventListener() {
        @Override
        public void onUserProfileEvent(UserProfileEvent event) {
            switch (event.code){
                case UserProfileEvent.EVENT_LOGOUT: {
                    systemMessagesProcessingReset();
                    break;
                }
            }
        }
    };

    public SystemMessageController(ItelApplication context) {
        this.context = context;
        ItelApplication.getUserProfile().addEventListener(userProfileEventListener);
    }

    public List<SystemMessage> getNotAcknowledgedSystemMessages(){
        List<SystemMessage> messages = SystemMessage.getNotAcknowledgedSystemMessages(context);
        return filterActualSystemMessages(messages);
    }

    /**
     * Keeps a message only when the current time is strictly before its parsed end date. A message
     * whose end is a minute ahead stays, and one whose end has passed or equals now is deleted
     * asynchronously and left out of the result. A date that fails to parse only logs an error, so
     * that message is left out of the result but stays in the table.
     */
    private List<SystemMessage> filterActualSystemMessages(List<SystemMessage> messages){
        final List<SystemMessage> actualMessages = new ArrayList<>(messages.size());
        // One formatter is created per call and reused across the loop. It uses the default
        // locale.
        @SuppressWarnings("SpellCheckingInspection") SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
        Date currentDate = new Date();
        log.d("Current date time: " + currentDate);
        for (SystemMessage message : messages) {
            try {
                Date expiredDate = format.parse(message.getExpiredDate());
                if (currentDate.before(expiredDate)){
                    actualMessages.add(message);
                } else {
                    // TODO: maybe better not to delete message from db and add new column isDeleted?
                    message.deleteAsync();
                    log.d("Message with text: " + message.getText() + " is expired.");
                }
            } catch (ParseException e) {
                log.e("Invalid message expiredDate");
            }
        }
        return actualMessages;
    }

    public List<SystemMessage> getNotSentSystemMessages(){
        return SystemMessage.getNotSentSystemMessages(context);
    }

    /**
     * Starts the submit command with the caller's config. This controller does not keep or inspect
     * the result.
     */
    public void submitAllSystemMessages(NetworkCommandConfig config) {
        SubmitAllSystemMessagesCommand command = new SubmitAllSystemMessagesCommand();
        command.start(context, config);
    }
}
