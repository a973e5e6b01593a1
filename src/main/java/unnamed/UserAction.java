/*
 * Runs one user-triggered step, chosen by an integer mode, for one session. The steps cover
 * startup, sign-in, contact-list edits, chats and rooms, camera and gallery pictures, file saving,
 * authorization answers and external URL actions. Many modes are two-phase: the first run calls
 * showConfirmation, whose "yes" entry is a copy of this action with confirmed set, so the second
 * run takes the confirmed branch. The "no" entry runs mode 98. Store requests return a pending
 * index, which is kept on the session's community controller; progress screens then offer a
 * command such as mode 18 or mode 5 that settles or cancels that request. Follow-up steps are new
 * UserAction objects, either posted through Task.post or run at once with execute().
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.MediaException;

import ui.Main;

/**
 * One instance normally serves one mode. Mode -2 is the exception: it rewrites its own mode to 63
 * and runs itself again, so running that instance a second time performs the update check, not the
 * splash step.
 */
public final class UserAction extends Task
{
   /**
    * Shared application context, fetched once when the class loads and used by every instance and
    * by the static helpers showMessage and resetScreenMode.
    */
   private static AppContext core = AppContext.getInstance();
   /**
    * Contact key handed to the store by blockContact, unblockContact and saveFromBlockList.
    * showConfirmation copies it onto the confirmed action, because that copy is built with the
    * two-argument constructor, which would leave it null.
    */
   private String contactKey;
   /**
    * Meaning depends on mode, and most cases cast without checking. A Contact2 for modes 6, 7, 9,
    * 10 and 28; a String for 14, 24, 48-51, 58-61, 66 and 68; an Integer for 11; a Hashtable for
    * 29, 30 and 57; a Contact2 or a Vector for 17; a Task for 98; a ToggleItem for 52 and 53.
    */
   private Object data;
   /**
    * Selects the case in run(). Confirmation copies are built with this.mode, so the confirmed run
    * lands in the same case.
    */
   private int mode;
   /**
    * A value of -1 is used for steps that are not tied to one session, such as the startup action
    * posted by mode 63. Mode 10 only switches the active id when this is not -1.
    */
   private int sessionId;

   /**
    * False when constructed. Only showConfirmation sets it, and only on the copy it hands to the
    * dialog. Mode 12 also sets it itself when no chat is open. The confirmed branches clear it
    * again, directly or through resetPending.
    */
   private boolean confirmed;
   
   /**
    * A Contact2 in data sets contactKey to its key, and a String sets it as is. Any other data
    * leaves contactKey null, which blockContact, unblockContact and saveFromBlockList pass
    * on.
    */
   public UserAction( int sessionId, int mode, Object data )
   {
      super(false);
      this.sessionId = sessionId;
      this.mode = mode;
      this.data = data;
      
      if( data != null && data instanceof Contact2 )
         contactKey = ((Contact2)data).getId();
      else if( data != null && data instanceof String )
         contactKey = (String)data;
   }

   /**
    * With no data, contactKey stays null, so this form suits only modes that do not read data or
    * contactKey.
    */
   public UserAction( int sessionId, int mode )
   {
      this( sessionId, mode, null );
   }

   /**
    * Dispatches on mode. A mode without a case only logs. Cases that cast data need the type
    * listed for the data field; otherwise the run ends with a ClassCastException.
    */
   public final void run()
   {
      // Shared by the cases that build a dialog or screen parameter table; each case creates its
      // own table before using it.
      Hashtable parameters;

      // Filled from contactKey or data by the contact and authorization cases.
      String contactId;

      switch( mode )
      {
         // Mode -2: optional splash, then either the APN alert screen or the update check.
         case -2:
         {
            // Setting off by default, so the splash only appears when it is configured.
            boolean enabled = Settings.getInstance().getBoolean( "displaySplashScreen", false );
            if( enabled )
            {
               // The viewer is fetched for session -1, and the image goes in at index 0 before it
               // is shown.
               FileTypes viewer = FileTypes.getInstance( -1 );
               viewer.drawImage( StyleManager.loadImage( "splash.png" ), 0 );
               AppController.getInstance().show( viewer );
               try
               {
                  // Holds the splash for 1.5 seconds on this thread. An interruption or any other
                  // exception simply cuts the wait short.
                  Thread.sleep( 1500 );
               }
               catch( Exception ex )
               {
               }
            }

            enabled = Settings.getInstance().getBoolean( "APNAlertOn", false );
            // The alert screen opens only when the setting is on and the APN is ready; in every
            // other case control goes straight to the update check.
            if( enabled && core.isApnReady() )
            {
               core.openNew( 50, null, 1 );
            }
            else
            {
               //continue with the update check
               mode = 63;
               // Runs this same object again with mode now 63, so the update check follows
               // directly on the splash step.
               execute();
            }
            break;
         }
         // Mode -1: loads context, strings and settings. Any exception is swallowed, and
         // handleStart still runs with whatever loaded before the failure.
         case -1:
            //init resources
            try
            {
               AppContext.init();
               Strings.getInstance().load();
               Settings.getInstance().load();      
            }
            catch( Exception e )
            {
            }
            handleStart();
            break;
         // Mode 0: the same start path without loading resources; mode 63 posts this when no
         // update is found.
         case 0:
            //start app
            handleStart();
            break;
         // Mode 1: chooses between the screen opened as 48 and the home screen.
         case 1:
         {
            //start gui
            boolean enabled = Settings.getInstance().getBoolean( "CommSelScreen", true );
            boolean pause = Settings.getInstance().getBoolean( "CommSelScreenOnResumeHide", true );
            boolean hasAccount = core.hasAccounts();
            int count = Settings.getCommunityCount();
            
            // Screen 48 opens only when the setting is on, more than one account or community
            // exists, and either the resume setting is on or no account exists yet. For example,
            // with the setting on, 2 accounts, resume setting off and an account present, the last
            // test fails and home is shown.
            if( enabled && ( AppContext.accountCount > 1 || count > 1 ) && ( pause || !hasAccount ) )
               core.openNew( 48, null, 1 );
            else
               core.showHome();
            
            // Busy is cleared and the screen refreshed on both paths.
            core.setBusy( false );
            core.refresh();
            break;
         }
         // Mode 2 reconnects without resetting; mode 33 resets first.
         case 2:
            signIn( false );
            break;
         // Mode 3: opens screen 5 for the session and puts the session back in mode 0.
         case 3:
            core.open( sessionId, 5 );
            resetScreenMode( sessionId );
            break;
         // Mode 5 is the Cancel command of the sign-in progress screen. It shows reconnect
         // progress, then settles the stored request as not done.
         case 5:
            showMessage( sessionId, Strings.getString( sessionId, Strings.RECONNECT_PROGRESS ), 0, new Command2( null, null ), true );
            // The pending index must be read before it is set to -1 on the next line; in the other
            // order the store would be given -1.
            AppContext.getStore( sessionId ).settleRequest( AppContext.getCommunity( sessionId ).getPendingIndex(), false );
            AppContext.getCommunity( sessionId ).setPendingIndex( -1 );
            break;
         // Mode 6: remove a contact, after a confirmation that names it.
         case 6:
            //remove contact from contact list
            if( !confirmed )
            {
               showConfirmation( mode );
            }
            else
            {
               // Clears the flag and the confirmation dialog before the store request is sent.
               resetPending();
               contactId = contactKey;
               PreferenceStore store = AppContext.getStore( sessionId );
               String groupId = null;
               int groupOnly = 0;
               
               // On by default. When on, the contact leaves its first group, or the default list
               // if it has none. When off, and the current screen is a ContactList2 showing a
               // named group the contact belongs to, it leaves only that group. Otherwise it
               // leaves all lists.
               boolean removeFromEachGroup = Settings.getInstance().getBoolean( sessionId, "EnableRemoveContactFormAllGroups", true );
               BaseScreen contactListScreen = AppController.getInstance().getCurrentScreen();
               if( !removeFromEachGroup && contactListScreen instanceof ContactList2 )
               {
                  groupId = ( (ContactList2)contactListScreen ).getGroupName();
                  Contact2 item = store.getItemByKey( contactId );
                  // The group-only path applies only when the shown group is not the empty group
                  // and the contact is in it.
                  if( !StringUtil.isSameUser( groupId, ContactGroup.EMPTY, sessionId ) && item.belongsTo( groupId, sessionId ) )
                     groupOnly = 1;
               }
               if( groupOnly != 0 )
               {
                  //remove contact only from the given group
                  AppContext.getCommunity( sessionId ).setPendingIndex( store.removeFromList( contactId, groupId ) );
               }
               else
               {
                  if( removeFromEachGroup )
                  {
                     // A contact unknown to the chat manager, or one without groups, falls back to
                     // the default list.
                     Contact2 current = ChatManager.getContact( contactId, sessionId );
                     groupId = store.getDefaultList();
                     if( current != null )
                     {
                        Vector groups = current.getGroups();
                        if( groups != null && groups.size() > 0 )
                           groupId = (String)groups.elementAt(0); //take first group from list
                     }
                     AppContext.getCommunity( sessionId ).setPendingIndex( AppContext.getStore( sessionId ).removeFromList( contactId, groupId ) );
                  }
                  else
                  {
                     AppContext.getCommunity( sessionId ).setPendingIndex( store.removeFromLists( contactId ) );
                  }
               }
               // Back runs mode 18, which settles the request as done and closes the progress
               // screen.
               showMessage( sessionId, Strings.getString( sessionId, Strings.REMOVE_CONTACT_PROGRESS ), 0, new Command2( null, new MenuEntry( Strings.getString( sessionId, Strings.BACK ), new UserAction( sessionId, 18 ) ) ), true );
            }
            break;
         // Mode 7 blocks and mode 9 blocks and removes, both after a confirmation. Modes 8 and 19
         // unblock without asking, 19 also adding the contact back.
         case 7:
            if( !confirmed )
            {
               showConfirmation( mode );
            }
            else
            {
               resetPending();
               blockContact( false );
            }
            break;
         case 8:
            unblockContact( false );
            break;
         case 9:
            if( !confirmed )
            {
               showConfirmation( mode );
            }
            else
            {
               resetPending();
               blockContact( true );
            }
            break;
         // Mode 10: opens a chat with the Contact2 in data, or explains why it cannot.
         case 10:
         {
            //open chat
            int currentScreenId = AppContext.getActiveId();
            if( sessionId != -1 )
               AppContext.setActiveId( sessionId );
            
            Contact2 contact = (Contact2)data;
            // A chat may open when a new one is allowed, or when the contact already has a
            // conversation.
            if( ChatManager.canStartChat( sessionId ) || contact.getConversation() != null )
            {
               ChatManager.getInstance().openChat( (Contact2)data, sessionId );
               Dialogs.getInstance().remove( currentScreenId );
            }
            else
            {
               parameters = new Hashtable();
               parameters.put( "title", Strings.getString( sessionId, Strings.APP_TITLE ) );
               String message = Strings.getString( sessionId, Strings.CHAT_UNAVAILABLE );
               // Only the first '%' is filled, with the status text for status 5. For example,
               // "Contact is %." becomes "Contact is " plus that text plus ".". A template without
               // '%' is shown unchanged.
               if( message.indexOf('%') != -1 )
                  message = message.substring( 0, message.indexOf('%') )+ Strings.getStatusText( sessionId, 5, false ) + message.substring( message.indexOf('%') + 1, message.length() );
               parameters.put( "text", message );
               Dialogs.getInstance().show( sessionId, 16, true, parameters );
            }
            break;
         }
         case 11:
         {
            // Mode 11: data is the new status as an Integer. The own contact's current status text
            // is kept.
            Integer status = (Integer)data;
            
            PreferenceStore preferenceStore = AppContext.getStore( sessionId );
            preferenceStore.setOwnStatus(
               status.intValue() , AppContext.getStore( sessionId ).getOwnContact().getStatusText() );

            AppController.getInstance().goBack();
            break;
         }
         // Mode 12: closes every chat and logs out. With no open chat the confirmation is skipped.
         case 12:
            if( ChatManager.getChatCount( sessionId ) == 0 )
               confirmed = true;
            if( !confirmed )
            {
               showConfirmation( mode );
            }
            else
            {
               // Cleared by hand because this branch does not call resetPending; the dialogs are
               // removed explicitly two lines below.
               confirmed = false;
               cleanupChat();
               Dialogs.getInstance().remove( sessionId );
               Dialogs.getInstance().dismiss( sessionId );
               // Logout returns a request index that becomes the pending request. The progress
               // screen shown next has no commands.
               AppContext.getCommunity( sessionId ).setPendingIndex( AppContext.getStore( sessionId ).logout( false ) );
               showMessage( sessionId, Strings.getString( sessionId, Strings.CLOSE_CHATS_PROGRESS ), 0, new Command2( null, null ), true );
            }
            break;
         // Mode 13: opens screen 13 with data passed under "contact", after dismissing the
         // session's dialogs.
         case 13:
            //add contact
            parameters = new Hashtable();
            parameters.put( "contact", data );
            Dialogs.getInstance().dismiss( sessionId );
            core.open( sessionId, 13, parameters );
            core.refresh();
            break;
         // Mode 14: adds the group named by the String in data; Cancel runs mode 18.
         case 14:
         {
            //add group
            String groupName = (String)data;

            AppContext.getCommunity( sessionId ).setPendingIndex( AppContext.getStore( sessionId ).addGroup( groupName ) );
            showMessage( sessionId, Strings.getString( sessionId, Strings.ADD_GROUP_PROGRESS ), 0, new Command2( null, new MenuEntry( Strings.getString( sessionId, Strings.CANCEL ), new UserAction( sessionId, 18 ) ) ), true );
            break;
         }
         // Mode 15: clears chats and rooms like mode 12, but with no logout and no progress
         // screen.
         case 15:
            if( !confirmed )
            {
               showConfirmation( mode );
            }
            else
            {
               confirmed = false;
               cleanupChat();
            }
            break;
         case 16:
            AppController.getInstance().goBack();
            break;
         // Mode 17: a single Contact2 is added without sync. Any other data is taken as a Vector
         // of String[] entries for addContacts.
         case 17:
            if( data instanceof Contact2 )
            {
               addContact( (Contact2)data, false );
            }
            else
            {
               addContacts( (Vector)data );
            }
            break;
         // Mode 18: the command most progress screens offer. It settles the pending request as
         // done, clears the index, closes the screen and resets the session mode.
         case 18:
            //show that action completed
            AppContext.getStore( sessionId ).settleRequest( AppContext.getCommunity( sessionId ).getPendingIndex(), true );
            AppContext.getCommunity( sessionId ).setPendingIndex( -1 );
            // An OnlineScreen is closed with a refresh; any other screen is only removed.
            if( core.getScreen( sessionId ) instanceof OnlineScreen )
               closeScreen();
            else
               core.removeScreen( sessionId );
            core.setMode( sessionId, 0 );
            break;
         case 19:
            unblockContact( true );
            break;
         // Mode 20 takes a photo. Mode 21 frees the shown image, asks for garbage collection and
         // resumes the camera.
         case 20:
            CameraManager.getInstance().capture();
            break;
         case 21:
            //image saved, continue camera
            FileTypes.getInstance( sessionId ).releaseImage();
            System.gc();
            CameraManager.getInstance().resume();
            break;
         // Mode 22: sends a gallery picture or the last camera picture to the contact behind the
         // current list or conversation screen.
         case 22:
         {//upload the picture to the selected contact
            AppController.getInstance().goBack();

            String mimeType = "";
            String fileName = null;
            InputStream stream = null;
            long length = 0;
            Displayable2 display;

            long timestamp;
            if( GalleryController.getInstance().isActive() )
            {
               display = GalleryController.getInstance().getScreen();
               fileName = GalleryController.getInstance().getCollectionName();
               String collectionName = GalleryController.getInstance().getCurrentName() + fileName;
               try
               {
                  FileConnection connection = (FileConnection)Connector.open( collectionName, Connector.READ);
                  stream = connection.openInputStream();
                  length = connection.fileSize();
                  // The open stream keeps the file readable until the upload closes it.
                  connection.close();
               }
               catch( Exception e )
               {
                  // On failure the stack trace is printed and stream and length keep their
                  // defaults.
                  e.printStackTrace();
               }

               timestamp = System.currentTimeMillis();

               // The subtype is the text after the last dot. "pic.jpg" gives index 3, 4 < 7, so
               // "jpg". A name without a dot gives index -1, so the whole name. "pic." gives 4 < 4
               // false, so the subtype stays empty.
               int index = fileName.lastIndexOf( '.' );
               if( index + 1 < fileName.length() )
                  mimeType = fileName.substring( index + 1 );
               GalleryController.getInstance().reset();
            }
            else
            {
               //picture taken with the camera
               Dialogs.getInstance().setProgress( sessionId, false );
               closeScreen();
               CameraManager camera = CameraManager.getInstance();
               try
               {
                  // A RuntimeException while releasing the camera is ignored so the picture can
                  // still be sent.
                  camera.release( true );
               }
               catch( RuntimeException e )
               {
               }
               mimeType = camera.getEncoding();
               FileTypes.getInstance( sessionId );
               byte[] binary = FileTypes.getPendingData();
               stream = new ByteArrayInputStream( binary );
               length = binary.length;
               timestamp = camera.getAcquireTime();
               display = AppContext.getCurrentScreen();
            }

            // A contact list means the selected item gets its chat opened first; the new current
            // screen then replaces display.
            Contact2 contact = null;
            if( display instanceof ContactList2 )
            {
               //open chat for the selected contact
               ContactList2 list = ContactList2.getInstance( sessionId );
               contact = (Contact2)list.getSelectedItem();
               ChatManager.getInstance().openChat( contact, sessionId );
               display = AppContext.getCurrentScreen();
            }
            else if( display instanceof ConversationScreen )
            {
               contact = ((ConversationScreen)display).getContact();
            }

            // Without a contact nothing is uploaded.
            if( contact == null )
               break;
            String destination = contact.getId();
            // Later lines cast display to ConversationScreen, so the screen recorded here must be
            // a conversation by this point.
            AppContext.setScreen( sessionId, (BaseScreen)display );
            core.refresh();

            // A blocked contact gets a status line in the conversation and no upload.
            if( AppContext.getStore( sessionId ).isBlocked( contact.getId() ) )
            {
               Log.log( "Attention: Sending a picture to blocked contact.", 5 );
               ((ConversationScreen)display).appendStatus( Strings.getString( sessionId, Strings.BLOCKED_PICTURE_TEXT ) );
               break;
            }

            ((ConversationScreen)display).appendStatus( Strings.getString( sessionId, Strings.SENDING_PICTURE ) );

            if( destination.indexOf("@") == -1 )
            {
               if( !contact.getDomain().equals("") )
                  destination += "@" + contact.getDomain();
               else if( destination.indexOf("@") == destination.length()-1 )
                  destination += contact.getDomain();
            }
            // The pending buffer is cleared before uploading. In the camera branch the stream
            // already wraps the byte array, so the data stays readable.
            FileTypes.getInstance( sessionId );
            FileTypes.clearPending();
            System.gc();
            // The MIME type is "image/" plus the subtype found above, for example "image/jpg".
            AppContext.getCommunity( sessionId ).uploadFile( fileName, stream, timestamp, "image/" + mimeType, destination, length );
            break;
         }
         // Mode 23: leaves the camera. The pending buffer is cleared on every path, through
         // finally when the camera was active.
         case 23:
            if( CameraManager.getInstance().isActive() )
            {
               try
               {
                  CameraManager.getInstance().release( true );
                  FileTypes.getInstance( sessionId ).releaseImage();
               }
               catch( Exception ex )
               {
                  // If release fails, the camera is deactivated instead.
                  CameraManager.getInstance().deactivate( false );
               }
               finally
               {
                  FileTypes.getInstance( sessionId );
                  FileTypes.clearPending();
               }
            }
            else
            {
               FileTypes.getInstance( sessionId );
               FileTypes.clearPending();
            }
            break;
         // Mode 24: shows the image at the path in data, or falls back to the request below.
         case 24:
         {//display browsed file
            if( data != null && data instanceof String )
            {
               try
               {
                  String path = (String)data;
                  FileTypes.getInstance( sessionId );
                  path = FileTypes.resolvePath( path );
                  if( path != null )
                  {
                     int index = path.lastIndexOf( '/' )+1;
                     String rootLocation = path.substring( 0, index );
                     String fileName = path.substring( index );

                     byte[] imageData = StyleManager.readResourceBytes( rootLocation, fileName );
                     if( imageData != null )
                     {
                        parameters = new Hashtable();
                        parameters.put( "source", String.valueOf( 4 ) );
                        parameters.put( "imageData", imageData );
                        // Screen 25 gets the bytes and source "4". The break skips the fallback
                        // below.
                        core.open( sessionId, 25, parameters );
                        core.refresh();
                        break;
                     }
                  }
               }
               catch( Exception e )
               {
               }
               // Reached when the path does not resolve, no bytes are read, or an exception was
               // swallowed.
               Dialogs.getInstance().dismiss( sessionId );
               Dialogs.getInstance().remove( sessionId );
               // The fallback requests the data as an avatar image, but only when no download is
               // running. Otherwise a busy status goes to the chat screen.
               if( !AppContext.getCommunity( sessionId ).isDownloading() )
               {
                  AppContext.getCommunity( sessionId ).setPendingIndex( AppContext.getCommunity( sessionId ).startDownload( (String)data ) );
                  showMessage( sessionId, Strings.getString( sessionId, Strings.AVATAR_PROGRESS ), 0, new Command2( null, new MenuEntry( Strings.getString( sessionId, Strings.CANCEL ), new UserAction( sessionId, 18 ) ) ), true );
                  break;
               }
               ( (ConversationScreen)AppContext.getScreen( sessionId ) ).appendStatus( Strings.getString( sessionId, Strings.SEND_BUSY ) );
            }
            break;
         }
         // Mode 25 only removes the session's screen.
         case 25:
            core.removeScreen( sessionId );
            break;
         // Mode 26: cancels pending tasks. It asks first only when there are pending tasks and
         // they are visible.
         case 26:
            if( !confirmed )
            {
               int count = core.getPendingCount();
               if( count > 0 && core.isPendingVisible() != false )
               {
                  showConfirmation( mode );
                  break;
               }
               // Hidden pending tasks are cancelled at once with a progress screen. With none,
               // only clearPending runs.
               if ( count > 0 )
               {
                  Dialogs.getInstance().remove( sessionId );
                  Dialogs.getInstance().dismiss( sessionId );
                  showMessage( sessionId, Strings.getString( sessionId, Strings.CANCEL_PENDING_PROGRESS ), 0, new Command2( null, null ), true );
                  core.refresh();
               }
               core.clearPending();
            }
            else
            {
               Dialogs.getInstance().remove( sessionId );
               Dialogs.getInstance().dismiss( sessionId );
               showMessage( sessionId, Strings.getString( sessionId, Strings.CANCEL_PENDING_PROGRESS ), 0, new Command2( null, null ), true );
               core.refresh();
               core.clearPending();
            }
            break;
         // Modes 27 and 56 both finish billing with false; mode 62 starts a billing request.
         case 27:
            BillingController.getInstance( sessionId ).finish( false );
            break;
         // Mode 28: the same add as mode 17 but through the store's sync call.
         case 28:
            addContact( (Contact2)data, true );
            break;
         // Mode 29: user search. Fields default to empty strings when data is null, but a key
         // missing from a given table yields null.
         case 29:
         {
            String firstName = "";
            String lastName = "";
            String displayName = "";
            
            if( data != null )
            {
               parameters = (Hashtable)data;
               firstName = (String)parameters.get( "firstName" );
               lastName = (String)parameters.get( "lastName" );
               displayName = (String)parameters.get( "displayName" );
            }

            AppContext.getCommunity( sessionId ).setPendingIndex( AppContext.getStore( sessionId ).searchUsers( firstName, lastName, displayName ) );
            
            // Cancel runs mode 36, which skips the next search result and then closes the screen.
            showMessage( sessionId, Strings.getString( sessionId, Strings.UPDATE_PROGRESS ), 0, new Command2( null, new MenuEntry( Strings.getString( sessionId, Strings.CANCEL ), new UserAction( sessionId, 36 ) ) ), true );
            break;
         }
         // Mode 30: creates a room from the name and topic in the Hashtable.
         case 30:
         {
            String roomName = "";
            String roomTopic = "";
            
            if( data != null )
            {
               parameters = (Hashtable)data;
               roomName = (String)parameters.get( "roomName" );
               roomTopic = (String)parameters.get( "roomTopic" );
            }

            PreferenceStore store = AppContext.getStore( sessionId );
            AppContext.getCommunity( sessionId ).setPendingIndex( store.createRoom( roomName, roomTopic ) );
            showMessage( sessionId, Strings.getString( sessionId, Strings.UPDATE_PROGRESS ), 0, new Command2( null, new MenuEntry( Strings.getString( sessionId, Strings.CANCEL ), new UserAction( sessionId, 36 ) ) ), true );
            break;
         }
         // Mode 31: posts screen task 27 and removes the session's dialog.
         case 31:
            Task.post( new ScreenTask( sessionId, 27 ) );
            Dialogs.getInstance().remove( sessionId );
            break;
         // Mode 32: starts a private room for the own contact unless chat is barred.
         case 32:
         {
            if( !ChatManager.isChatBarred( sessionId, null ) )
            {
               PreferenceStore store = AppContext.getStore( sessionId );
               String ownId = store.getOwnContact().getId();
               int requestIndex = AppContext.getStore( sessionId ).createPrivateRoom( ownId );
               AppContext.getCommunity( sessionId ).setPendingIndex( requestIndex );
               
               // The index is stored either way, but progress appears only when the request
               // started (index not -1).
               if( requestIndex != -1 )
               {
                  showMessage( sessionId, Strings.getString( sessionId, Strings.UPDATE_PROGRESS ), 0, new Command2( null, new MenuEntry( Strings.getString( sessionId, Strings.BACK ), new UserAction( sessionId, 18 ) ) ), true );
               }
            }
            break;
         }
         case 33:
            signIn( true );
            break;
         // Mode 34: publishes the own alias, then shows progress whose Cancel runs mode 18.
         case 34:
         {
            PreferenceStore store = AppContext.getStore( sessionId );
            String ownId = store.getOwnContact().getId();
            store.publishAlias( ownId, true );
            Dialogs.getInstance().remove( sessionId );
            showMessage( sessionId, Strings.getString( sessionId, Strings.ITEM_STATE_PROGRESS ), 0, new Command2( null, new MenuEntry( Strings.getString( sessionId, Strings.CANCEL ), new UserAction( sessionId, 18 ) ) ), true );
            break;
         }
         case 36:
            AppContext.getCommunity( sessionId ).skipNextSearchResult();
            // Posted, not run at once, so the screen closes after the skipNextSearchResult call returns.
            Task.post( new UserAction( sessionId, 99 ) );
            break;
         // Mode 37 is the OK of the save dialog built by mode 38. An empty name brings an error
         // dialog; a name saves the file with the viewer's extension.
         case 37:
            //save file dialog confirmation
            {
                Displayable2 output = AppController.getInstance().getCurrent();
                
                if( output instanceof InputScreen )
                {
                   String filename = ((InputScreen)output).getText();
                
                    if( filename == null || "".equals( filename ) )
                    {
                       parameters = new Hashtable();
                       parameters.put( "title", Strings.getString( sessionId, Strings.APP_TITLE ) );
                       parameters.put( "text", Strings.getString( sessionId, Strings.EMPTY_FILE_NAME ) );
                       parameters.put( "cmdLine", new Command2( new MenuEntry( Strings.getString( sessionId, Strings.OK ), new UserAction( sessionId, 98 ) ), null ) );
                       Dialogs.getInstance().show( sessionId, 16, true, parameters );
                       break;
                    }
                    else
                       saveFile( filename, FileTypes.getInstance( sessionId ).getExtension() );
                }
                else
                {
                    // Reached from any other screen: with pending data, the file is named after
                    // the current time in format 2.
                    FileTypes.getInstance( sessionId );
                    if( FileTypes.getPendingData() != null )
                    {
                        saveFile( StringUtil.formatTime( System.currentTimeMillis(), 2 ), FileTypes.getInstance( sessionId ).getExtension() );
                    }
                }
                break;
            }
         // Mode 38: asks for a picture file name, prefilled with the current time. OK runs mode 37
         // and Back runs mode 16.
         case 38:
            {
               AppController.getInstance().goBack();
               boolean editable = Settings.getInstance().getBoolean( "enableEditPictureName", false );
               String title;
               if( editable )
               {
                  title = Strings.getString( sessionId, Strings.EDIT_NAME_TITLE );
               }
               else
               {
                  title = Strings.getString( sessionId, Strings.SAVE_PICTURE_TITLE );
               }

               InputScreen screen = new InputScreen( sessionId, title, new Command2( new MenuEntry( Strings.getString(sessionId, Strings.OK) , new UserAction( sessionId, 37 ) ),
                                                           new MenuEntry(Strings.getString(sessionId, Strings.BACK) ,  new UserAction( sessionId, 16 ) ) ));
               screen.setText( StringUtil.formatTime( System.currentTimeMillis(), 2 ) );
               // With the setting off the name is shown but cannot be edited.
               screen.setEditable( editable );
               AppController.getInstance().show( screen, 5 );
               break;
            }
         // Mode 39: opens the camera, closes the progress dialog and starts capture.
         case 39:
            {
               try
               {
                  CameraManager camera = CameraManager.getInstance();
                  camera.open( sessionId, true );
                  Log.log( "Camera created", 2 );
                  Dialogs.getInstance().dismiss( sessionId ); //close progress dialog
                  camera.acquire();
                  Log.log( "Camera started", 2 );
               }
               catch( Exception e )
               {
                  long time = CameraManager.getInstance().getIdleTime();
                  // The delay message comes from an exception whose message is
                  // "CAMERA_USAGE_DELAY".
                  if( "CAMERA_USAGE_DELAY".equals( e.getMessage() ) )
                  {
                     Dialogs.getInstance().remove( sessionId );
                     long delay = Settings.getInstance().getInt( "CameraUsageDelay", 30000 );
                     long timeRemaining = delay - time;
                     parameters = new Hashtable();
                     
                     String message =  Strings.getString( sessionId, Strings.CAMERA_DELAY_TEXT );
                     // Seconds left, followed by the template text after its first '$'. A 30000 ms
                     // delay with 12000 ms idle gives 18000 ms, so "18" then the rest. Without
                     // '$', indexOf gives -1 and the whole template follows the number.
                     message = (int)timeRemaining / 1000 + message.substring( message.indexOf( '$' ) + 1, message.length() );
                     String mainText = Strings.getString( sessionId, Strings.CAMERA_ERROR );
                     mainText += ", " + message;   
                     
                     parameters.put( "title", Strings.getString( sessionId, Strings.APP_TITLE ) );
                     parameters.put( "text", mainText );
                     Dialogs.getInstance().show( sessionId, 32, parameters );
                  }
                  else
                  {
                     Dialogs.getInstance().remove( sessionId );
                     parameters = new Hashtable();
                     
                     parameters.put( "title", Strings.getString( sessionId, Strings.APP_TITLE ) );
                     parameters.put( "text", Strings.getString( sessionId, Strings.CAMERA_ERROR ) );
                     Dialogs.getInstance().show( sessionId, 32, parameters );
                  }
               }
               break;
            }
         // Modes 40 to 45 hand over to the gallery controller or the file viewer: refresh, clear,
         // full screen, close, leave full screen and pop.
         case 40:
            GalleryController.getInstance().refreshCurrent();
            break;
         case 41:
            GalleryController.getInstance().clearCollection();
            break;
         case 42:
            FileTypes.getInstance( sessionId ).showFullScreen();
            break;
         case 43:
            FileTypes.getInstance( sessionId ).close();
            break;
         case 44:
            FileTypes.getInstance( sessionId ).leaveFullScreen();
            break;
         case 45:
            GalleryController.getInstance().pop();
            break;
         // Mode 46 rejects the authorization with false and mode 47 with true; both come from mode
         // 60.
         case 46:
            saveFromBlockList( true );
            break;
         case 47:
            saveFromBlockList( false );
            break;
         // Mode 48: data is a room key. An unknown key stops when chat is barred.
         case 48:
            if( data != null )
            {
               contactId = (String)data;
               PreferenceStore store = AppContext.getStore( sessionId );
               if( !store.hasRoom( contactId ) )
               {
                  if( ChatManager.isChatBarred( sessionId, null ) )
                     break;
               }
               String chatAlias = store.getChatAlias();
               ChatRoom contactRecord = store.getRoom( contactId, true );
               // A permanent room opens through screen task 32, passing whether the alias may be
               // edited.
               if( contactRecord.isRoom() )
               {
                  //permanent conference, just open chat with it
                  parameters = new Hashtable();
                  parameters.put( "roomKey", contactId );

                  // The alias is editable when no alias is set or the unique-alias setting is off.
                  if( ( chatAlias == null || "".equals( chatAlias ) ||
                        !Settings.getInstance().getBoolean( sessionId, "enableUniqueChatAlias", false ) ) && contactRecord.isRoom() )
                  {
                     parameters.put( "isAliasEditable", new Boolean( true ) );
                  }
                  else
                  {
                     parameters.put( "isAliasEditable", new Boolean( false ) );
                  }
                  Task.post( new ScreenTask( sessionId, 32, parameters ) );
                  break;
               }
               // For a key that is not a room, the alias comes from a second lookup: the chat
               // alias if that lookup reports a room, otherwise the own contact key.
               ChatManager chatManager = ChatManager.getInstance();
               String alias;
               PreferenceStore store1 = AppContext.getStore( sessionId );
               ChatRoom contactRecord1 = store1.getRoom( contactId, true );
               if( contactRecord1.isRoom() )
               {
                  alias = store1.getChatAlias();
               }
               else
               {
                  alias = store1.getOwnContact().getId();
               }
               chatManager.setRoomAlias( sessionId, contactId, alias );
            }
            break;
         // Modes 49, 50, 51 and 68 confirm, then post a UrlAction: "tel:", "smsto:" or "mmsto:"
         // plus data, or data itself as a URL for mode 51.
         case 49:
            if( !confirmed )
            {
               showConfirmation( mode );
            }
            else
            {
               resetPending();
               String name = (String)data;
               Task.post( new UrlAction( "tel:" + name ) );
            }
            break;
         case 50:
            if( !confirmed )
            {
               showConfirmation( mode );
            }
            else
            {
               resetPending();
               String name = (String)data;
               Task.post( new UrlAction( "smsto:" + name ) );
            }
            break;
         case 51:
            if( !confirmed )
            {
               showConfirmation( mode );
            }
            else
            {
               resetPending();
               String name = (String)data;
               Task.post( new UrlAction( name, false ) );
            }
            break;
         // Modes 52 and 53 switch the ToggleItem in data on or off; any other data is ignored.
         case 52:
            if( data != null && data instanceof ToggleItem) 
            {
               ( (ToggleItem)data ).setActive( true );
            }
            break;
         case 53:
            if( data != null && data instanceof ToggleItem )
            {
               ( (ToggleItem)data ).setActive( false );
            }
            break;
         // Mode 54: flips T9 input, refreshes and goes back.
         case 54:
            TextEditorBase.setT9Active( !TextEditorBase.isT9Active() );
            core.refresh();
            AppController.getInstance().goBack();
            break;
         // Mode 55: shows the emoticon picker, whose commands post the EMOTICON_OK and
         // EMOTICON_CANCEL events.
         case 55:
         {
            Command2 commands = new Command2( new MenuEntry( Strings.getString( sessionId, Strings.OK ), new EventTask( "EMOTICON_OK" ) )
                                        , new MenuEntry( Strings.getString( sessionId, Strings.CANCEL ), new EventTask( "EMOTICON_CANCEL" )) );
            TextDialog picker = new TextDialog( Strings.getString( sessionId, Strings.EMOTICONS_TITLE ), sessionId, commands );
            AppController.getInstance().show( picker, 5 );
            AppController.getInstance().goBack();
            break;
         }
         case 56:
            BillingController.getInstance( sessionId ).finish( false );
            break;
         // Mode 57: passes the Hashtable in data to the chat manager.
         case 57:
            ChatManager.getInstance().updateChat( sessionId, (Hashtable)data );
            break;
         // Mode 58: drops the stored request before answering it, so it is gone whether or not the
         // answer starts.
         case 58:
            {
               //accept the authorization request
               contactId = (String)data;
               PreferenceStore store = AppContext.getStore( sessionId );
               store.dropAuthorizationRequest( contactId );
               CommunityController community = AppContext.getCommunity( sessionId );
               community.setPendingIndex( AppContext.getStore( sessionId ).answerAuthorization( contactId, true ) );
               // An index of -1 means the answer did not start. The error code is read with
               // getSettingAt(-1) and its text with getKeyAt.
               if( AppContext.getCommunity( sessionId ).getPendingIndex() == -1 )
               {
                  int errorCode = AppContext.getStore( sessionId ).getSettingAt( -1 );
                  parameters = new Hashtable();
                  String errorText = AppContext.getStore( sessionId ).getKeyAt( errorCode );
                  // Only the contact-limit error shows a dialog; any other code ends the step
                  // silently. "Limit %" becomes "Limit 150" when maxContactsNumber is unset.
                  if( errorCode == ErrorCodes.MAX_CONTACTS_ERROR )
                  {
                     ContactList2.getInstance( sessionId ).handleEvent( false );
                     String text = StringUtil.replace( errorText, "%", String.valueOf( Settings.getInstance().getInt( sessionId, "maxContactsNumber", 150 ) ) );
                     parameters.put( "title", Strings.getString( sessionId, Strings.APP_TITLE ) );
                     // Codes above 99 also get "(code: N)" appended.
                     if( errorCode > 99 )
                     {  //for custom error codes show also the code
                        text += "\n(code: " + errorCode + ")";
                     }
                     parameters.put( "text", text );
                     parameters.put( "cmdLine", new Command2( new MenuEntry( Strings.getString( sessionId, Strings.OK ), new UserAction( sessionId, 98 ) ), null ) );
                     Dialogs.getInstance().show( sessionId, 32, parameters );
                  }
                  break;
               }
               // On success, progress screen 4 is opened directly, with Cancel running mode 18.
               parameters = new Hashtable();
               parameters.put( "messageText", Strings.getString( sessionId, Strings.ADD_CONTACT_PROGRESS ) );
               parameters.put( "progressMode", new Integer( 0 ) );
               parameters.put( "commandLine", new Command2( null, new MenuEntry( Strings.getString( sessionId, Strings.CANCEL ), new UserAction( sessionId, 18 ) ) ) );
               AppContext.getInstance().open( sessionId, 4, parameters );
               AppContext.getInstance().refresh();
            }
            break;
         // Mode 59: rejects the request. The returned index is not kept, and mode 99 is posted to
         // close the screen.
         case 59:
            {
               //reject the authorization request
               contactId = (String)data;
               PreferenceStore store = AppContext.getStore( sessionId );
               store.dropAuthorizationRequest( contactId );
               AppContext.getStore( sessionId ).answerAuthorization( contactId, false );
               Dialogs.getInstance().remove( sessionId );
               ContactList2.getInstance( sessionId ).handleEvent( false );
               Task.post( new UserAction( sessionId, 99 ) );
            }
            break;
         // Mode 60: drops the request and closes its screen before either asking or posting mode
         // 46.
         case 60:
            {
               contactId = (String)data;
               PreferenceStore store = AppContext.getStore( sessionId );
               store.dropAuthorizationRequest( contactId );
               AppContext.getInstance().removeScreen( sessionId );
               AppContext.getInstance().refresh();
               // When the setting is on, the user is asked. The
               // "yes" label runs mode 47 and sits first in the command line. The "no" label runs
               // mode 46. When the setting is off, mode 46 is posted with no question.
               if( Settings.getInstance().getBoolean( sessionId, "ignoreAuthorizationRequest", false ) )
               {
                  String title = Strings.getString( sessionId, Strings.APP_TITLE );
                  String message = Strings.getString( sessionId, Strings.AUTH_REQUEST_TEXT );
                  String noLabel = Strings.getString( sessionId, Strings.NO );
                  String yesLabel = Strings.getString( sessionId, Strings.YES );
                  parameters = new Hashtable();
                  parameters.put( "title",title );
                  parameters.put( "text",message );
                  UserAction noAction = new UserAction( sessionId, 46, contactId );
                  UserAction yesAction = new UserAction( sessionId, 47, contactId );
                  MenuEntry noEntry = new MenuEntry( noLabel, noAction );
                  MenuEntry yesEntry = new MenuEntry( yesLabel, yesAction );
                  parameters.put( "cmdLine",new Command2( yesEntry, noEntry ) );
                  Dialogs.getInstance().show( sessionId, 8, true, parameters );
               }
               else
               {
                  Task.post( new UserAction( sessionId, 46, contactId ) );
               }
            }
            break;
         // Mode 61: runs mode 47 at once with the same key, then removes the dialog.
         case 61:
            {
               contactId = (String)data;
               PreferenceStore store = AppContext.getStore( sessionId );
               store.dropAuthorizationRequest( contactId );
               UserAction leaveAction = new UserAction( sessionId, 47, contactId );
               leaveAction.execute();
               Dialogs.getInstance().remove( sessionId );
            }
            break;
         case 62:
            BillingController.getInstance( sessionId ).requestBilling();
            break;
         // Mode 63: the update check that mode -2 leads to.
         case 63:
         {
            boolean updateAvailable = Settings.getInstance().isUpdateAvailable();
            if( updateAvailable )
            {
               AppController.getInstance().show( new AlertScreen( -1, Strings.get( Strings.UPDATE_INFO ), 0, new Command2( null, null ) ) );
               // Starts the update; the alert screen above carries no commands.
               Settings.getInstance().startUpdate(); //starts the OTA mechanism
            }
            else
            {
               Log.log( "OTA - no update or error 2", 4 );
               // With no update, startup continues through mode 0 for session -1.
               Task.post( new UserAction( -1, 0 ) );
            }
            break;
         }
         // Mode 64: requests the room list; Back runs mode 36.
         case 64:
            AppContext.getCommunity( sessionId ).setPendingIndex( AppContext.getStore( sessionId ).requestRoomList() );
            showMessage( sessionId, Strings.getString( sessionId, Strings.UPDATE_PROGRESS ), 0, new Command2( null, new MenuEntry( Strings.getString( sessionId, Strings.BACK ), new UserAction( sessionId, 36 ) ) ), true );
            break;
         case 65:
            ChatManager.getInstance().reset();
            break;
         // Mode 66: closes the screen and runs the URL action at once, not posted. It is
         // configured with the large-file question setting.
         case 66:
         {
            String url = (String)data;
            closeScreen();

            UrlAction action = new UrlAction( url, false );
            action.configure( Settings.getInstance().getBoolean(  "askBeforeBrowsingToLargeFiles", false ), sessionId );
            action.execute();
            break;
         }
         // Mode 67 clears the selection and refreshes.
         case 67:
            core.clearSelection();
            core.refresh();
            break;
         case 68:
            if( !confirmed )
            {
               showConfirmation( mode );
            }
            else
            {
               resetPending();
               String name = (String)data;
               Task.post( new UrlAction( "mmsto:" + name ) );
            }
            break;
         // Mode 98 backs the "no" and OK entries. It clears confirmed and the dialog, then runs a
         // Task found in data. Every mode-98 action built in this file has no data, so it only
         // closes the dialog.
         case 98:
            resetPending();
            if( data != null && data instanceof Task )
            {
               ((Task)data).execute();
            }
            break;
         // Mode 99 only closes the screen; mode 100 also clears confirmed and the dialog.
         case 99:
            closeScreen();
            break;
         case 100:
            closeScreen();
            resetPending();
            break;
         default:
            Log.log( "Unknown mode in UserControllerAction", 2 );
            break;
      }
   }

   /**
    * Removes the session's screen, then refreshes so the next screen is drawn.
    */
   private void closeScreen()
   {
      core.removeScreen( sessionId );
      core.refresh();
   }

   /**
    * Pairs with showConfirmation: clears the flag and removes the confirmation dialog.
    */
   private void resetPending()
   {
      confirmed = false;
      Dialogs.getInstance().remove( sessionId );
   }

   /**
    * Builds the yes/no dialog for the modes that confirm. The mode parameter picks the text, while
    * the copy uses this.mode; callers in this file pass the field itself.
    */
   private void showConfirmation( int mode )
   {
      String title = "";
      String text = "";
      String name = "";
      MenuEntry yesEntry;
      MenuEntry noEntry;

      // For modes 6, 7 and 9 data must be a Contact2. The name is its display name, or its key
      // when that is empty, cut at the domain separator: "bob" followed by the separator and a
      // domain gives "bob".
      if( ( mode == 6 || mode == 7 || mode == 9 ) && data != null )
      {
         Contact2 item = (Contact2)data;
         name = item.getDisplayName();

         if( name == null || name.length() < 1 )
            name = item.getId();

         int separator = name.indexOf( Connection2.DOMAIN_SEPARATOR );
         if( separator != -1 )
            name = name.substring( 0, separator );
      }

      switch( mode )
      {
         case 6:
            title = Strings.getString( sessionId, Strings.REMOVE_CONTACT_TITLE );
            text = Strings.getString( sessionId, Strings.CONFIRM_QUESTION );
            // Reads as question, remove verb, name, "from list" text and "?", with single spaces
            // between them.
            text = text + " " + Strings.getString( sessionId, Strings.REMOVE_VERB ) +
                   " " + name + " " + Strings.getString( sessionId, Strings.FROM_LIST ) + "?";
            break;
         case 7:
            title = Strings.getString( sessionId, Strings.BLOCK_CONTACT_TITLE );
            text = Strings.getString( sessionId, Strings.CONFIRM_QUESTION );
            // Block text: the question with the name, then a note that repeats the name between
            // its prefix and suffix.
            text = text + " " + Strings.getString( sessionId, Strings.BLOCK_VERB ) + " " + name + "? "
                   + Strings.getString( sessionId, Strings.NOTE_PREFIX )
                   + " " + name + " " + Strings.getString( sessionId, Strings.NOTE_SUFFIX );
            break;
         case 9:
            title = Strings.getString( sessionId, Strings.BLOCK_AND_REMOVE_TITLE );
            text = Strings.getString( sessionId, Strings.CONFIRM_QUESTION );
            text = text + " " + Strings.getString( sessionId, Strings.BLOCK_VERB ) + " " + Strings.getString( sessionId, Strings.AND ) + " " + Strings.getString( sessionId, Strings.REMOVE_VERB ) +
                    " " + name + " " + Strings.getString( sessionId, Strings.FROM_LIST ) + "? "
                   + Strings.getString( sessionId, Strings.NOTE_PREFIX )
                   + " " + name + " " + Strings.getString( sessionId, Strings.NOTE_SUFFIX );
            break;
            
         case 12:
            title = Strings.getString( sessionId, Strings.CLOSE_CHATS_TITLE );
            text = Strings.getString( sessionId, Strings.CLOSE_CHATS_TEXT );
            break;
         case 15:
            title = Strings.getString( sessionId, Strings.CLEAR_CHATS_TITLE );
            text = Strings.getString( sessionId, Strings.CLEAR_CHATS_TEXT );
            break;
         // Text before "$1" is dropped and the app name starts the result; "$2" and "$3" both
         // become the close-chats title. "Pre $1 a $2 b $3." gives app name, " a ", title, " b ",
         // title, ".". The template must hold "$2" and "$3", or substring gets -1 and throws.
         case 26:
         {
            //fill the $1, $2 and $3 placeholders of the template
            title = Strings.getString( sessionId, Strings.PENDING_TITLE );
            String template = Strings.getString( sessionId, Strings.PENDING_TEXT );
            String withFirst = Strings.get( Strings.APP_NAME ) + template.substring( template.indexOf( "$1" ) + 2, template.length() );
            String withSecond = withFirst.substring( 0, withFirst.indexOf( "$2" ) ) + Strings.getString( sessionId, Strings.CLOSE_CHATS_TITLE )
                   + withFirst.substring( withFirst.indexOf( "$2" ) + 2, withFirst.length() );
            text = withSecond.substring( 0, withSecond.indexOf( "$3" ) ) + Strings.getString( sessionId, Strings.CLOSE_CHATS_TITLE )
                   + withSecond.substring( withSecond.indexOf( "$3" ) + 2, withSecond.length() );
            break;
         }
         // The four external-action modes share one confirmation text and differ only in title.
         case 49:
            title = Strings.getString( sessionId, Strings.CALL_TITLE );
            text = Strings.getString( sessionId, Strings.EXTERNAL_CONFIRM_TEXT );
            break;
         case 50:
            title = Strings.getString( sessionId, Strings.SMS_TITLE );
            text = Strings.getString( sessionId, Strings.EXTERNAL_CONFIRM_TEXT );
            break;
         case 51:
            title = Strings.getString( sessionId, Strings.BROWSE_TITLE );
            text = Strings.getString( sessionId, Strings.EXTERNAL_CONFIRM_TEXT );
            break;
         case 68:
            title = Strings.getString( sessionId, Strings.MMS_TITLE );
            text = Strings.getString( sessionId, Strings.EXTERNAL_CONFIRM_TEXT );
            break;
         // Any other mode leaves title and text empty.
         default:
            break;
      }

      Hashtable parameters = new Hashtable();
      parameters.put( "text",text );
      parameters.put( "title",title );
      // The copy takes this.mode, so "yes" reruns the same case.
      UserAction confirmAction = new UserAction( sessionId, this.mode );
      // The copy must carry confirmed, data and contactKey. Without them, the confirmed branch in
      // run() would ask again or act on a null contact.
      confirmAction.confirmed = true;
      confirmAction.data = data;
      confirmAction.contactKey = contactKey;
      yesEntry = new MenuEntry( Strings.getString( sessionId, Strings.YES ), confirmAction  );
      // "No" runs mode 98 without data, which only clears confirmed and the dialog.
      noEntry = new MenuEntry( Strings.getString( sessionId, Strings.NO ), new UserAction( sessionId, 98 )  );            
      
      parameters.put( "cmdLine", new Command2( yesEntry, noEntry ) );
      // Mode 26 uses dialog type 128; every other mode uses type 8.
      if( mode == 26 )
      {
         Dialogs.getInstance().show( sessionId, 128, true, parameters );
      }
      else
      {
         Dialogs.getInstance().show( sessionId, 8, true, parameters );
      }
   }

   /**
    * Reloads colors, then either shows the terms screen or starts billing pre-login.
    */
   private void handleStart()
   {
      StyleManager.reloadColors();
      boolean displayGeneralTerms = Settings.getInstance().getBoolean( "displayGeneralTerms", false );
      // Terms show only when the setting is on and no task is pending. The active id is set to -1
      // first, and the app restarts if it is logged out after the screen opens.
      if( !core.hasPendingTask() && displayGeneralTerms )
      {
         AppContext.setActiveId( -1 );
         core.openNew( 1, null, 1 );
         if( core.isLoggedOut() )
         {
            StringUtil.restart();
         }
      }
      else
      {
         BillingController.getInstance( sessionId ).startPreLogin();
      }
   }

   /**
    * Shows sign-in progress, then reconnects. Its Cancel runs mode 5, which settles the request as
    * not done.
    */
   private void signIn( boolean reset )
   {
      String info = "";
      boolean uniformText = Settings.getInstance().getBoolean( sessionId, "uniformTextInProgressScreen", false );
      // A platform type other than 0, with uniform text off, gets the plain text. All other cases
      // build the prefixed text with the user name.
      if( StyleManager.platformType != 0 && !uniformText )
      {
         info = Strings.getString( sessionId, Strings.PROGRESS_TEXT_PLAIN );
      }
      else
      {
         // '$' in the prefix becomes the app title. "Connecting to $" gives "Connecting to " plus
         // the title, then a space and the user name.
         String prefix = StringUtil.replace( Strings.getString( sessionId, Strings.PROGRESS_PREFIX ), "$", Strings.getString( sessionId, Strings.APP_TITLE ) );

         CommunityController community = AppContext.getCommunity( sessionId );
         info = prefix + " " + community.getUserName();
      }

      // The session mode is reset only when there is no data or the data is the startup argument.
      showMessage( sessionId, info, 0, new Command2( null, new MenuEntry( Strings.getString( sessionId, Strings.CANCEL ), new UserAction( sessionId, 5 ) ) ), data == null || data.equals( Main.STARTUP_ARG ) );
      // A reset also turns on password saving before reconnecting.
      if( reset )
      {
         AppContext.getCommunity( sessionId ).setSavePassword( true );
         AppContext.getCommunity( sessionId ).resetAndReconnect();
      }
      else
      {
         AppContext.getCommunity( sessionId ).reconnect();
      }
   }

   /**
    * Shows the shared progress screen (screen 4) with one command line. When resetMode is true,
    * the session's mode is also set back to 0.
    */
   public static void showMessage( int sessionId, String text, int mode, Command2 command, boolean resetMode )
   {
      Hashtable parameters;
      parameters = new Hashtable();
      // The table holds the keys screen 4 reads: text, progress mode and command line.
      parameters.put( "messageText",text );
      parameters.put( "progressMode",new Integer( 0 ) ); //progress bar
      parameters.put( "commandLine",command );
      core.open( sessionId, 4, parameters );
      if( resetMode )
         resetScreenMode( sessionId  );
   }

   /**
    * Removing switches the progress text to the block-and-remove variant. Back runs mode 18, which settles
    * the request.
    */
   private void blockContact( boolean remove )
   {
      // Block request for contactKey. Its index is kept so mode 18 can settle it.
      AppContext.getCommunity( sessionId ).setPendingIndex( AppContext.getStore( sessionId ).block( contactKey, remove ) );

      // When removing, the open chat with the Contact2 in data is closed too.
      if( remove )
         ChatManager.getInstance().closeChat( sessionId, (Contact2)data );

      String message = Strings.getString( sessionId, Strings.SAVE_CONTACT_PROGRESS );
      if( remove )
      {
         message = Strings.getString( sessionId, Strings.SAVE_CONTACT_BLOCK_PROGRESS );
      }
      showMessage( sessionId, message, 0, new Command2( null, new MenuEntry( Strings.getString( sessionId, Strings.BACK ), new UserAction( sessionId, 18 ) ) ), true );
   }

   /**
    * Same flow as blockContact, but the request goes through the store's alternate index call.
    */
   private void unblockContact( boolean add )
   {
      // The add flag is passed to the store and also picks the progress text.
      AppContext.getCommunity( sessionId ).setPendingIndex( AppContext.getStore( sessionId ).unblock( contactKey, add ) );
      String message = Strings.getString( sessionId, Strings.SERVER_SAVE_PROGRESS );
      if( add )
      {
         message = Strings.getString( sessionId, Strings.SERVER_SAVE_BLOCK_PROGRESS );
      }
      showMessage( sessionId, message, 0, new Command2( null, new MenuEntry( Strings.getString( sessionId, Strings.BACK ), new UserAction( sessionId, 18 ) ) ), true );
   }

   /**
    * A missing or empty nickname falls back to the key. A pending index of -1 means the request
    * was not started, and the error dialog is shown instead of progress.
    */
   private void addContact( Contact2 contact, boolean sync )
   {
      String message;
      PreferenceStore store = AppContext.getStore( sessionId );
      // New contacts go into the store's default list.
      String parent = store.getDefaultList();

      String id = contact.getId();
      String nickname = contact.getDisplayName();
      if( nickname == null || nickname.equals( "" ) )
         nickname = id;

      if( sync )
      {
         // Sync and non-sync adds differ only in the store call; both set the pending index
         // checked below.
         AppContext.getCommunity( sessionId ).setPendingIndex( AppContext.getStore( sessionId ).addContactSync( id, nickname, parent ) );
      }
      else
      {
         AppContext.getCommunity( sessionId ).setPendingIndex( AppContext.getStore( sessionId ).addContact( id, nickname, parent ) );
      }

      if( AppContext.getCommunity( sessionId ).getPendingIndex() == -1 )
      {
         showContactError( id, nickname );
      }
      else
      {
         MenuEntry cmd = new MenuEntry( Strings.getString( sessionId, Strings.BACK ), new UserAction( sessionId, 18 ) );
         message = Strings.getString( sessionId, Strings.ADD_CONTACT_PROGRESS );
         showMessage( sessionId, message, 0, new Command2( null, cmd ), true );
      }
   }

   /**
    * Builds the add-contact error dialog from the last error the store reports.
    */
   private void showContactError( String requestId, String nickName )
   {
      Log.log( "Error when trying to add contact", 5 );
      PreferenceStore store = AppContext.getStore( sessionId );
      // The error key comes from getSettingAt(-1), and its text from getKeyAt with that key.
      int lastErrorKey = store.getSettingAt( -1 );
      Log.log( "Error key from CORE: [" + lastErrorKey + "]", 4 );
      Log.log( "Error description from CORE: [" + AppContext.getStore( sessionId ).getKeyAt( lastErrorKey ) + "]", 4 );
      Hashtable parameters = new Hashtable();
      String text = AppContext.getStore( sessionId ).getKeyAt( lastErrorKey );
      // The contact-limit error fills '%' with the limit (150 by default). Otherwise an empty
      // request key uses the empty-key message instead of the store's text.
      if( lastErrorKey == ErrorCodes.MAX_CONTACTS_ERROR )
      {
         int maxContacts = Settings.getInstance().getInt( sessionId, "maxContactsNumber", 150 );
         if( text.indexOf('%') != -1 )
            text = StringUtil.replace( text, "%", String.valueOf( maxContacts ) );
      }
      else
      if( requestId.equals( "" ) )
         text = Strings.getString( sessionId, Strings.EMPTY_ID_ERROR );

      parameters.put( "title", Strings.getString( sessionId, Strings.APP_TITLE ) );
      // Any '%' still present becomes the nickname: "Cannot add %" with "Bob" gives "Cannot add
      // Bob".
      if( text.indexOf('%') != -1 )
        text = StringUtil.replace( text, "%", nickName );
      // Codes above 99 get "(code: N)" on a new line.
      if( lastErrorKey > 99 )
      {  //for custom error codes show also the code
         text += "\n(code: " + lastErrorKey+")";
      }
      parameters.put( "text",text );
      parameters.put( "cmdLine",new Command2( new MenuEntry( Strings.getString( sessionId, Strings.OK ), new UserAction( sessionId, 98 ) ), null ) );

      // The OK entry runs mode 98, which only closes the dialog.
      Dialogs.getInstance().show( sessionId, 16, parameters );
   }

   /**
    * Puts the session's screen mode back to 0.
    */
   private static void resetScreenMode( int sessionId )
   {
      core.setMode( sessionId, 0 );
   }
   
   /**
    * true sends false to rejectAuthorization and false sends true. Either way the dialog closes,
    * the list gets an event and the screen closes.
    */
   private void saveFromBlockList( boolean unblock )
   {
      if( unblock )
      {
         AppContext.getStore( sessionId ).rejectAuthorization( contactKey, false );
      }
      else
      {
         AppContext.getStore( sessionId ).rejectAuthorization( contactKey, true );
      }
      Dialogs.getInstance().remove( sessionId );
      ContactList2.getInstance( sessionId ).handleEvent( false );
      closeScreen();
   }

   /**
    * Each entry is a String[] with the name at index 0 and the key part at index 1.
    */
   private void addContacts( Vector entries )
   {
      // With no default domain configured, keys end in a bare '@'.
      String domain = Settings.getInstance().getString( sessionId, "defaultDomainName", "" );
      if( entries != null && entries.size() > 0 )
      {
         String requestId = null;
         String nickName = null;
         String parent = null;
         String[] id = new String [entries.size()];
         String[] name = new String [entries.size()];
         for( int cnt = 0; cnt < entries.size(); cnt++ )
         {
            String[] entry = (String[])entries.elementAt( cnt );
            id[cnt] = entry[1] + "@" + domain;
            name[cnt] = entry[0];
         }

         String message;
         PreferenceStore store = AppContext.getStore( sessionId );
         parent = store.getDefaultList();

         // The first entry alone names the contact in the error dialog.
         requestId = id[0];
         nickName = name[0];

         AppContext.getCommunity( sessionId ).setPendingIndex( AppContext.getStore( sessionId ).addContacts( id, name, parent ) );

         if( AppContext.getCommunity( sessionId ).getPendingIndex() != -1 )
         {
            MenuEntry cmd = new MenuEntry( Strings.getString( sessionId, Strings.CANCEL ), new UserAction( sessionId, 18 ) );
            message = Strings.getString( sessionId, Strings.ADD_CONTACTS_PROGRESS );
            showMessage( sessionId, message, 0, new Command2( null, cmd ), true );
         }
         else
         {
            showContactError( requestId, nickName );
         }
      }
      else
      {
         // A null or empty Vector gives the no-contacts dialog and sends no request.
         Hashtable parameters = new Hashtable();
         parameters.put( "title", Strings.getString( sessionId, Strings.APP_TITLE ) );
         parameters.put( "text",Strings.getString( sessionId, Strings.NO_CONTACTS_SELECTED ) );
         parameters.put( "cmdLine",new Command2( new MenuEntry( Strings.getString( sessionId, Strings.OK ), new UserAction( sessionId, 98 ) ), null));
         Dialogs.getInstance().show( sessionId, 16, true, parameters );
      }
   }

   /**
    * Deletes every chat and closes every room, then empties and commits the store.
    */
   private void cleanupChat( )
   {
      // Marks the contact store changed before anything is deleted; it is marked loaded again
      // after the commit.
      ContactStore.getInstance( sessionId ).setChanged( true );
      Vector chats = ChatManager.getChatContacts( sessionId );
      PreferenceStore store = AppContext.getStore( sessionId );
      if( chats != null )
      {
         int count = chats.size();
         for ( int i = 0 ; i < count ; i++ )
         {
            ChatEntry entry = null;
            entry = (ChatEntry)chats.elementAt( i );
            // Element 1 of each chat entry's parts must be a String; it identifies the item to
            // delete.
            ChatManager.deleteItem( sessionId, (String)entry.getParts().elementAt( 1 ) );
         }
         // Contact properties are cleared only when a chat list exists.
         AppContext.getCommunity( sessionId ).clearContactProperties();
      }

      Vector items = store.getRooms();
      if( items != null )
      {
         int count = items.size();
         for ( int i = 0 ; i < count ; i++ )
         {
            ChatRoom entry = null;
            entry = (ChatRoom)items.elementAt( i );
            ChatManager.closeRoom( sessionId, entry.getId() );
         }
      }

      // clearAll then commit, so the empty state is the one that is stored.
      store.clearAll();
      store.commit();

      ContactStore.getInstance( sessionId ).setLoaded( true );
      // The list event and the refresh show the emptied list.
      ContactList2.getInstance( sessionId ).handleEvent( true );

      Dialogs.getInstance().remove( sessionId );
      core.refresh();
   }

   /**
    * Writes the pending picture under the storage root, or explains why it cannot.
    */
   private void saveFile( String fileName, String extension )
   {
      Hashtable parameters;
      try
      {
         String root= FilePaths.getRoot();
         // A root equal to FilePaths.ROOT means no storage is usable, so only a dialog is shown.
         if( FilePaths.ROOT.equals( root ) )
         {
            parameters = new Hashtable();
            parameters.put( "title", Strings.getString( sessionId, Strings.APP_TITLE ) );
            parameters.put( "text", Strings.getString( sessionId, Strings.NO_STORAGE ) );
            parameters.put( "cmdLine", new Command2( new MenuEntry( Strings.getString( sessionId, Strings.OK ), new UserAction( sessionId, 98 ) ), null ) );
            Dialogs.getInstance().show( sessionId, 16, parameters );
         }
         else
         {
            // "photo" with extension "jpg" becomes "photo.jpg".
            fileName += "."+extension;
            FileTypes.getInstance( sessionId );
            // The pending data is written first; pending bytes, when present, are then written to
            // the same full path.
            StyleManager.writeResource( root, fileName, FileTypes.getPendingData() );
            if( FileTypes.getInstance( sessionId ).getPendingBytes() != null )
            {
               FileTypes.getInstance( sessionId );
               FileTypes.writeFile( FileTypes.getInstance( sessionId ).getPendingBytes(), root+fileName );
            }
            AppController.getInstance().hideLayers();
         }
         // Runs after either branch unless an IOException was thrown.
         FileTypes.getInstance( sessionId ).setSaved( true );
      }
      catch( IOException e )
      {
         // An IOException whose message is "FILE_ALREADY_EXISTS" gets its own text; any other gets
         // the save-failed text.
         if( "FILE_ALREADY_EXISTS".equals( e.getMessage() ) )
         {
            parameters = new Hashtable();
            parameters.put( "title", Strings.getString( sessionId, Strings.APP_TITLE ) );
            parameters.put( "text", Strings.getString( sessionId, Strings.FILE_EXISTS ) );
            parameters.put( "cmdLine", new Command2( new MenuEntry( Strings.getString( sessionId, Strings.OK ), new UserAction( sessionId, 98 ) ), null ) );
            Dialogs.getInstance().show( sessionId, 16, true, parameters );
         }
         else
         {
            parameters = new Hashtable();
            parameters.put( "title", Strings.getString( sessionId, Strings.APP_TITLE ) );
            parameters.put( "text", Strings.getString( sessionId, Strings.SAVE_FAILED ) );
            parameters.put( "cmdLine", new Command2( new MenuEntry( Strings.getString( sessionId, Strings.OK ), new UserAction( sessionId, 98 ) ), null ) );
            Dialogs.getInstance().show( sessionId, 16, true, parameters );
         }
      }
   }
}
