package com.calviza.internetboost;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends Activity {
	
	static final int DIALOG_DELETE_PATCH = 0;
	static final int DIALOG_DELETE_NO_FILES = 1;
	static final int DIALOG_SHOW_WARNING = 2;
	
	Button applyPatch, RemovePatch, RemoveBackup, noRootButton;
	TextView noRoot;
	
	private static String FileName = "/system/etc/sysctl.conf";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		final File backupFile = new File(FileName + ".BAK");

		SharedPreferences settings = getSharedPreferences("misPreferencias", MODE_PRIVATE);
		// The default is true, so the warning shows on every start until its OK button stores
		// false.
		boolean showdlg = settings.getBoolean("dialog", true);
		
		if(showdlg) 
			showDialog(DIALOG_SHOW_WARNING);
				
		//Set Up Text Views
		noRoot = findViewById(R.id.textView2);
		
		//Add OnClick Listners to the buttons.
		noRootButton = findViewById(R.id.noRootSpeed);
		noRootButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cmd = new ArrayList<String>();
				// The phone's shell substitutes the browser's PIDs, column 2 of its ps.
				cmd.add("kill $(ps | grep browser | awk '{ print $2 }')");
				if(execute())
					Toast.makeText(getApplicationContext(), getString(R.string.SpeedUp_message), Toast.LENGTH_LONG).show();
			}
		});
		applyPatch = findViewById(R.id.ApplyPatch);
		applyPatch.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				cmd = new ArrayList<String>();
				// /system has to be remounted read-write before any file under /system/etc can be
				// moved, written or removed. The same remount starts every root command list.
				cmd.add("mount -o rw,remount -t yaffs2 /dev/block/mtdblock3 /system\n");
				// Only the first apply moves the original aside, so the .BAK always keeps the
				// pre-patch file. Later applies append PATCH again to the already patched file.
				if(!backupFile.exists())
					cmd.add("mv " + FileName + " " + FileName + ".BAK\n");
				// PATCH carries its own newlines inside the double quotes, and echo adds the final
				// one. On a first apply sysctl.conf then holds only the PATCH lines, since the
				// original was moved away.
				cmd.add("echo \"" + PATCH + "\" >> " + FileName);
				boolean applied = execute();
				//if patch has been applyed then give the user the option to remove the backup.
				EnableBackup(backupFile.exists());
				
				// execute() is false when su is refused or the echo, its last command, can't write.
				String texto = "There was a problem with the Patch trying mounting /system partition";
				File sysctl = new File(FileName);
				
				if(applied && sysctl.exists()) 
					texto = "Patch Aplied";
				Toast.makeText(getBaseContext(), texto, Toast.LENGTH_SHORT).show();
			}
		});
		
		RemovePatch = findViewById(R.id.removePatch);
		RemovePatch.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v){
				if(!backupFile.exists()) 
					showDialog(DIALOG_DELETE_NO_FILES);
				else
					showDialog(DIALOG_DELETE_PATCH);
				// This runs as soon as the dialog opens, before the user answers. deletePatch
				// refreshes the buttons again after the removal.
				EnableBackup(backupFile.exists());
			}
		});
		
		
		RemoveBackup = findViewById(R.id.DeleteBackup);
		RemoveBackup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(backupFile.exists()) {
					cmd = new ArrayList<String>();
					cmd.add("mount -o rw,remount -t yaffs2 /dev/block/mtdblock3 /system\n");
					cmd.add("rm " + FileName + ".BAK\n");
					execute();
				}
				
				// The existence check runs after execute() has waited for su, so it sees the
				// result of the rm; "Done" shows only once the backup is gone.
				EnableBackup(backupFile.exists());
				if(!backupFile.exists())
					Toast.makeText(getApplicationContext(), getString(R.string.Done) , Toast.LENGTH_SHORT).show();
			}
		});
		
		/** First check for backup existence */
		EnableBackup(backupFile.exists());
	}
    
	
    /* Dialog Creation */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Create an alter dialog box using the AlertDialog.Builder
		switch (id) {
		
		 //Delete existent backup dialog
		case DIALOG_DELETE_PATCH:
			dialog = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.RestoreBk_title))
			.setCancelable(false)// avoids canceling the dialogbox
			.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Remove the patch and restore the backup
							deletePatch(true);
						}// End of onClick(DialogInterface dialog, int id)
					})// end of .setPositiveButton
			.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// just cancel the dialog and do nothing.
							dialog.cancel();
						}// end of onClick(DialogInterface dialog, int id)
					}).create();// end of .setNegativeButton and create();
			break;
			
		//Delete patch but no backup.
		case DIALOG_DELETE_NO_FILES:
			dialog = new AlertDialog.Builder(this)
			.setMessage(getString(R.string.Backup_title))// shows a Caution message
			.setCancelable(false)// avoids cancelling the dialogbox
			.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Remove the patch without restoring a backup
							deletePatch(false);
						}// end of onClick(DialogInterface dialog, int id)
					})// end of .setPositiveButton
			.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// just cancel the dialog and do nothing.
							dialog.cancel();
						}// end of onClick(DialogInterface dialog, int id)
					}).create();// end of .setNegativeButton and create();
			break;


		case DIALOG_SHOW_WARNING:
			LayoutInflater factory = getLayoutInflater();
			final View warningView = factory.inflate (R.layout.warning, null);
			
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.ic_launcher)
			.setTitle(getString(R.string.warning_title))
			.setView(warningView)
			.setNegativeButton(android.R.string.ok, 
					 new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick (DialogInterface dialog, int which){
					        	SharedPreferences settings = getSharedPreferences("misPreferencias", MODE_PRIVATE);
								SharedPreferences.Editor editor = settings.edit();
								// commit writes synchronously, so the flag is saved before the
								// dialog closes.
								editor.putBoolean("dialog", false);
								editor.commit();
					        }
			}).create();
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}// end of switch(id)
		return dialog;
	}// end of onCreateDialog
	
	
	/***********************************************************\	
	**************************PATCH REMOVAL**********************
	\***********************************************************/
	
    /* *
     * Handles the Actual Removal of the Patch
     * @param isBckActive   true to restore the backup as the original file
     * */
	protected void deletePatch(boolean isBckActive) {
		
		try {
			cmd = new ArrayList<String>();
			cmd.add("mount -o rw,remount -t yaffs2 /dev/block/mtdblock3 /system\n");
			// The rm comes before the mv so the restored backup takes the original name. With
			// isBckActive false the file is only deleted.
			cmd.add("rm " + FileName + "\n");
			/* If the backup exists then rename it as the original.  */
			if(isBckActive)
				cmd.add("mv " + FileName + ".BAK " + FileName);
			// execute() is false when su is refused or the last rm or mv fails.
			String texto = "There was an Error trying to Remove the patch";
			if(execute())
				texto = "Patch Removed";
			Toast.makeText(getBaseContext(), texto, Toast.LENGTH_SHORT).show();
		} 
		catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getBaseContext(), "There was an Error trying to Remove the patch", Toast.LENGTH_SHORT).show();
		}
		// The state is re-read from disk after the commands. execute() waits for su to finish, so
		// the files are already updated.
		EnableBackup(new File(FileName + ".BAK").exists());
	}// end of deletePatch()
	
	
    /**
     * Lines are joined with "\n" and the last has none, because echo in the apply command ends the
     * file with a newline.
     */
    private static final String PATCH = 
    		"net.ipv4.tcp_ecn=0\n" +
    	    "net.ipv4.route.flush = 1\n" +
    	    "net.ipv4.tcp_rfc1337 = 1\n" +
    	    "net.ipv4.ip_no_pmtu_disc = 0\n" +
    	    "net.ipv4.tcp_sack = 1\n" +
    	    "net.ipv4.tcp_fack = 1\n" +
    	    "net.ipv4.tcp_window_scaling = 1\n" +
    	    "net.ipv4.tcp_timestamps = 1\n" +
    	    "net.ipv4.tcp_rmem = 4096 39000 187000\n" +
    	    "net.ipv4.tcp_wmem = 4096 39000 187000\n" +
    	    "net.ipv4.tcp_mem = 187000 187000 187000\n" +
    	    "net.ipv4.tcp_no_metrics_save = 1\n" +
    	    "net.ipv4.tcp_moderate_rcvbuf = 1";
	

    /* *
     * Handles the tasks to be undertaken when resuming the activity.
     * In this case, checks for root acess.
     **/
    @Override
    protected void onResume() {
        super.onResume();

        // This runs after onCreate and on every return to the activity, starting su each time.
        // Without root the three patch buttons are disabled, but the speed-up button stays
        // enabled. su may wait for the user's answer, so the check runs off the main thread.
        final Context context = getBaseContext();
        new Thread() {
            @Override
            public void run() {
                final boolean root = canRunRootCommands(context);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dirty way to verify we were able to get root permission
                        if (!root) {
                            applyPatch.setEnabled(false);
                            RemovePatch.setEnabled(false);
                            RemoveBackup.setEnabled(false);
                            
                            noRoot.setVisibility(TextView.VISIBLE);
                        } 
                        else {
                            applyPatch.setEnabled(true);
                            EnableBackup(new File(FileName + ".BAK").exists());
                            noRoot.setVisibility(TextView.INVISIBLE);
                        }
                    }
                });
            }
        }.start();
    }
    
    /**
     * Checks whether this application can run commands in root mode,
     * asking the user for permissions if needed.
     * <p>
     * This executes the 'id' command, and checks the id of the executing user.
     * If the resulting id is 0, we have root access.
     *
     * @return true if the application can run commands in root mode.
     */
    public static boolean canRunRootCommands(final Context context) {
        boolean retval = false;
        Process suProcess;
        String msg = "";
        try {
            suProcess = Runtime.getRuntime().exec("su");

            DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());
            DataInputStream osRes = new DataInputStream(suProcess.getInputStream());

            if (null != os && null != osRes) {
                // Getting the id of the current user to check if this is root
                os.writeBytes("id\n");
                os.flush();

                // This blocks until su prints a line. It returns null when the stream closes
                // without output, which is what a refused su gives.
                String currUid = osRes.readLine();
                boolean exitSu = false;
                if (null == currUid) {
                    retval = false;
                    exitSu = false;
                    msg = "Can't get root access or denied by user";
                } else if (currUid.contains("uid=0")) {
                    retval = true;
                    exitSu = true;
                    msg = "";
                } else {
                    retval = false;
                    exitSu = true;
                    msg = "Root access rejected: " + currUid;
                }

                // The shell is told to exit only when it answered. On null it has already closed
                // its output.
                if (exitSu) {
                    os.writeBytes("exit\n");
                    os.flush();
                }
                // Closing su's input ends the shell in every case; destroy then releases its streams.
                os.close();
                suProcess.waitFor();
                suProcess.destroy();
            }
        } catch (Exception e) {
            // Can't get root !
            retval = false;
            msg = "Root access rejected [" + e.getClass().getName() + "] : " + e.getMessage();
        }
        Log.v("InternetBooster", msg);

        // An empty msg means root was confirmed, so no toast is shown. The check may run off the
        // main thread, so the toast is posted to it.
        if (msg.length() > 0) {
            final String text = msg;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                }
            });
        }

        return retval;
    }

	
	/**********************((ROOT STUFF))*********************/
	
    private static ArrayList<String> cmd;
    
    /* *  Processes commands that will be executed with root permissions.
     *  This method Gets the SU commands from getCommandsToExecute() and executes them.
     *  @return true if the operation was successful; false otherwise. */
    public final boolean execute() {
        boolean retval = false;
        try {
            Log.v("internet","Iniciando root de comandos");
            ArrayList<String> commands = getCommandsToExecute();
            if (null != commands) {
                Process suProcess = Runtime.getRuntime().exec("su");

                DataOutputStream os = new DataOutputStream(suProcess.getOutputStream());

                for (String currCommand : commands) {

                    os.writeBytes(currCommand + "\n");
                    os.flush();
                }
                // Writing exit ends the su shell, so waitFor below can return instead of blocking
                // on an open shell.
                os.writeBytes("exit\n");
                os.flush();

                try {
                    int suProcessRetval = suProcess.waitFor();
                    // The shell exits with its last command's status, so any code but 0 means su
                    // was denied or that command failed.
                    if (0 == suProcessRetval) {
                        // Root access granted
                        retval = true;
                    } else {
                        // Root access denied, or the last command failed
                        retval = false;
                    }
                } catch (Exception ex) {
                    Log.v("InternetBooster", "Error executing root action: " + ex.getMessage());
                }
            }
        } catch (IOException ex) {
            Log.w("ROOT", "Can't get root access", ex);
        } catch (SecurityException ex) {
            Log.w("ROOT", "Can't get root access", ex);
        } catch (Exception ex) {
            Log.w("ROOT", "Error executing internal operation", ex);
        }
        return retval;
    }

    /**
     *  Get the cmd to be executed by the execute() method.
     *  @return the array of commands.
     */
    protected ArrayList<String> getCommandsToExecute() {
        // cmd is a static list shared by every handler. Each caller assigns a fresh list right
        // before execute(), so execute() runs whatever was assigned last.
        return cmd;
    }
    
    /** Enables the backup button, and the patch removal button if the patched file exists */
    private void EnableBackup(boolean backupExists){
        RemoveBackup.setEnabled(backupExists);
        // The removal button follows the existence of sysctl.conf itself, whatever backupExists
        // says about the backup.
        RemovePatch.setEnabled(new File(FileName).exists());
    }    
}
