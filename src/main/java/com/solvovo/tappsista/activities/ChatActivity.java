/*
 * Shows the chat of the current trip, held by the shared client in CarreraActivity.chatClient, and
 * lets the driver send typed text or a canned message from a dialog. While open, the activity
 * registers itself with that client and switches it to chat mode, so the client can push entries
 * through addMessage, clearMessages, refreshChat, clearInput and setNoConnectionVisibility. On
 * destroy it gives the client back to trip mode, but only if it is still the registered screen.
 * The canned-message dialog opens by itself once on a fresh launch, driven by the static
 * pendingStandardMessages flag that onResume checks.
 */
package com.solvovo.tappsista.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import appinventor.ai_juansalcedo4.Tappsista.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.solvovo.tappsista.adapters.ChatMessageAdapter;
import com.solvovo.tappsista.chat.ChatClient;
import com.solvovo.tappsista.models.booking.LocationEntry;
import com.solvovo.tappsista.utils.DialogUtils;
import com.solvovo.tappsista.utils.TappsistaApplication;
import com.solvovo.tappsista.utils.hidekeyboard;

import java.util.List;

public class ChatActivity extends BaseActivity
{
    protected static final String TAG = "ChatActivity";
    /**
     * Set when the screen is rebuilt from a saved state that holds the chat-text key; only the
     * key's presence is recorded, and the text is not put back into the input here.
     */
    private static boolean restoredChatText;
    /**
     * Asks the next showStandardMessages call to open the dialog; it is set on a fresh launch or a
     * button press and cleared once the dialog is shown.
     */
    private static boolean pendingStandardMessages;
    private static final String chatTextKey = "key_chat_text";
    /**
     * True from onCreate or onResume until onPause or onDestroy, so other code can tell whether
     * the chat is on screen.
     */
    public static boolean isActive;
    /**
     * Chooses which canned-message array the dialog offers, after-arrival or before-arrival.
     */
    public static boolean afterArrive;
    private EditText messageInput;
    private ListView chatList;
    private ArrayAdapter<LocationEntry> chatAdapter;
    private Button sendButton;
    private Button backButton;
    private Button standardMessagesButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        isActive = true;

        // setupWindow must run before setupChatList, because it creates the shared client when
        // none exists, and setupChatList reads its messages.
        setupWindow(savedInstanceState);
        bindViews();
        setupButtons();
        watchKeyboardLayout();
        setupChatList();

        ((TappsistaApplication) getApplication()).trackScreen(ChatActivity.class.getName());
    }

    /**
     * Exposes the restored flag, so other code can tell whether this screen came back from a saved
     * state with text.
     */
    public static boolean hasRestoredChatText()
    {
        return restoredChatText;
    }

    private void setupButtons()
    {
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String messageContent = messageInput.getText().toString();
                // Blank input sends nothing, and the input is not cleared here; clearInput is a
                // separate public method.
                if (!TextUtils.isEmpty(messageContent))
                {
                    CarreraActivity.chatClient.sendMessage(messageContent);
                }
            }

        });

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }

        });

        standardMessagesButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                ((TappsistaApplication) getApplication()).trackEvent("Button",
                    "Button: Open standard chat messages");
                // The flag is raised first because showStandardMessages does nothing unless it is
                // set.
                pendingStandardMessages = true;
                showStandardMessages();
            }

        });

    }

    /**
     * Builds the canned-message list dialog only when a request is pending, then drops the
     * request. A message the driver picks is sent through the shared client. The entry equal to
     * the custom_message string instead toggles the keyboard so the driver can type.
     */
    protected void showStandardMessages()
    {
        if (pendingStandardMessages)
        {
            final int standardMessagesResId =
                (afterArrive) ? R.array.chatStandardMessagesAfterArrive
                        : R.array.chatStandardMessagesBeforeArrive;

            AlertDialog.Builder builder = new AlertDialog.Builder(ChatActivity.this);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.chat_standard_messages);

            builder.setItems(standardMessagesResId, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialogInterface, int item)
                {
                    // The same array is read again by the clicked index, so the item text matches
                    // what the dialog listed.
                    String message =
                        getResources().getStringArray(standardMessagesResId)[item];

                    if (message.equals(getString(R.string.custom_message)))
                    {
                        toggleKeyboard();
                    }else{
                        // The keyboard is kept hidden when a ready-made message goes out, since
                        // nothing needs typing.
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        CarreraActivity.chatClient.sendMessage(message);
                    }
                }

            });
            builder.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener(){

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();                    
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            // Styling happens after show() because the dialog's buttons exist only once it is
            // shown; button3 is the neutral OK button.
            DialogUtils.styleButton(dialog, android.R.id.button3, R.drawable.green_button);
            pendingStandardMessages = false;
        }
    }


    private void bindViews()
    {
        sendButton = (Button) findViewById(R.id.button_send_chat);
        backButton = (Button) findViewById(R.id.button_back_chat);
        standardMessagesButton = (Button) findViewById(R.id.button_standard_messages);
        messageInput = (EditText) findViewById(R.id.text_input);
    }

    private void setupChatList()
    {
        // The adapter wraps the client's own list, so entries the client adds there show up after
        // notifyDataSetChanged.
        List<LocationEntry> chatMessagesHistory = CarreraActivity.chatClient.getMessages();
        chatAdapter = new ChatMessageAdapter(this, chatMessagesHistory);
        chatList = (ListView) findViewById(R.id.Chat_ListView);
        chatList.setAdapter(chatAdapter);
        // Registers keyboard hiding on the list view through the helper, so the keyboard is
        // dismissed from the list area.
        hidekeyboard.hide(chatList, ChatActivity.this);
    }

    private void setupWindow(Bundle savedInstanceState)
    {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (CarreraActivity.chatClient == null)
        {
            CarreraActivity.chatClient = new ChatClient(getApplicationContext());
        }

        CarreraActivity.chatClient.setChatActivity(this);
        CarreraActivity.chatClient.setMode(ChatClient.MODE_CHAT);

        // A fresh launch with no saved state queues the canned-message dialog for onResume; a
        // rebuilt screen does not reopen it.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey(chatTextKey))
            {
                restoredChatText = true;
            }
        }
        else
        {
            pendingStandardMessages = true;
        }
    }

    private void watchKeyboardLayout()
    {
        final RelativeLayout parent =
            (RelativeLayout) findViewById(R.id.Chat_RelativeLayout_Parent);
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {

            @Override
            public void onGlobalLayout()
            {
                // The root view keeps full height while the parent shrinks when the soft keyboard
                // pushes the layout. For example, a root of 1800 and a parent of 1100 give a gap
                // of 700, which is more than 600 (a third), so the list jumps to the last message.
                int heightDiff =
                    parent.getRootView().getHeight() - parent.getHeight();
                if (heightDiff > parent.getRootView().getHeight() / 3)
                {
                    scrollToBottom();
                }
            }

        });
    }

    /**
     * May be called from the client's threads, so the work is moved to the UI thread. The entry is
     * added only while a client exists. The subtitle of each entry whose isSelected() is false is
     * spoken aloud, and any exception inside is dropped.
     */
    public void addMessage(final LocationEntry entry)
    {
        this.runOnUiThread(new Runnable()
        {

            public void run()
            {
                try
                {
                    if (CarreraActivity.chatClient != null)
                    {
                        chatAdapter.add(entry);
                        refreshChat();
                        if (!entry.isSelected())
                        {
                            MainActivity.speakWithSound(ChatActivity.this, entry.getSubtitle(), false);
                        }
                    }
                }
                catch (Exception e)
                {

                }
            }
        });
    }

    public void clearMessages()
    {
        chatAdapter.clear();
        // The client may have replaced its list on a reconnect, so the list is read again.
        setupChatList();
    }

    /**
     * Tells the list its data changed, then moves to the newest entry.
     */
    public void refreshChat()
    {
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();
    }

    public void setNoConnectionVisibility(int visibility)
    {
        TextView noConnection =
            (TextView) findViewById(R.id.ChatActivity_TextView_no_chat_connection);
        noConnection.setVisibility(visibility);
    }

    public void clearInput()
    {
        messageInput.setText("");
    }

    public void scrollToBottom()
    {
        // Posted so the selection runs after the list has laid out the new rows; with an empty
        // adapter the position passed is -1.
        chatList.post(new Runnable()
        {

            @Override
            public void run()
            {
                int lastMessagePosition = chatAdapter.getCount() - 1;
                chatList.setSelection(lastMessagePosition);
            }

        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The saved key is what setupWindow checks for when the activity is rebuilt.
        outState.putString(chatTextKey, messageInput.getText().toString());
    }

    @Override
    protected void onDestroy()
    {
        isActive = false;
        // The shared manager lets go of this screen and goes back to the trip screen's mode.
        if (CarreraActivity.chatClient != null && CarreraActivity.chatClient.getChatActivity() == this)
        {
            // Because of the identity check above, an instance being destroyed after a newer one
            // has registered leaves that newer one attached.
            CarreraActivity.chatClient.setChatActivity(null);
            CarreraActivity.chatClient.setMode(ChatClient.MODE_CARRERA);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        isActive = true;
        // The list is rebuilt and the client registration repeated on each resume, so the screen
        // shows the client's current list and the client points at the visible instance.
        setupChatList();
        scrollToBottom();
        showStandardMessages();
        CarreraActivity.chatClient.setChatActivity(this);
        CarreraActivity.chatClient.setMode(ChatClient.MODE_CHAT);
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        isActive = false;
        super.onPause();
    }

    public void toggleKeyboard()
    {
        InputMethodManager imm =
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            // HIDE_IMPLICIT_ONLY means a keyboard the user opened on purpose is not closed by this
            // toggle.
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reports the screen start and stop to Google Analytics, paired in onStart and onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }
}
