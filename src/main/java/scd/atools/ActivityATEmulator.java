/*
 * Runs an interactive shell as a child process, su when root is requested and confirmed or sh
 * otherwise, and presents it as a terminal screen. Text typed into the input field is handed to
 * exec once it ends in a newline; exec either handles it locally or writes it to the shell's stdin
 * and raises osHasChanged. A background listener thread then reads the merged stdout/stderr and
 * posts it to a Handler, which appends it to the transcript and rebuilds the prompt from pwd.
 * Helper commands such as pwd and mount run synchronously through execPrivate on the same static
 * process and streams. Menu entries build mount and chmod commands, insert ^D/^C markers and
 * change the persisted text size.
 */
package scd.atools;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"deprecation", "WeakerAccess"})
public class ActivityATEmulator extends AppCompatActivity {

    // out holds the whole transcript, prompt shows "$" or "#" plus the current directory and ">",
    // and in is the editable command line.
    private TextView out,prompt;
    private ScrollView scroll;
    private EditText in;
    // Text size handed to setTextSize (scaled pixels), read from AE_DIP_SIZE with a default of 12
    // and saved again on every zoom step.
    private int dip;
    private static final String AE_DIP_SIZE = "AE_dip_size";
    private SharedPreferences prefs;

    // Static, so all instances of the activity share one shell; open replaces these three, and the
    // listener always reads whichever reader is current.
    private static Process process     = null;
    private static BufferedReader inputReader;
    private static BufferedWriter outputWriter;
    // Last trimmed command; ls_perm_denied copies its "-" options from here.
    private String cmd;

    // The whole field text is passed, not just the last line, so in heredoc mode exec sees every
    // line typed since the cat or dd command.
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            if (str.endsWith("\n")) exec(str);
        }
    };

    // closeListener ends the listener loop, redirectInput means a cat/dd heredoc body is being
    // typed, and osHasChanged means a command was written and its reply has not yet been printed.
    private boolean closeListener  = false;
    private boolean redirectInput  = false;
    private boolean osHasChanged   = false;

    // True only while the su shell answered with uid=0; it selects the "#" prompt and turns off
    // the ls workaround.
    private  boolean ROOT = false;

    //
    // listener of IS (Input Stream)
    //
    //    wait for input stream
    //        if chunk is ready then read it
    //        if no chunk after command's execution then print out new line to refresh prompt
    //

    private Thread isListener  = new Thread(){
        // Polls only while a command is pending, so stream reads do not overlap with execPrivate's
        // reads made between commands.
        public void run() {
            // The 100 ms pause before reading lets a command's output pile up, so one message
            // usually carries a whole reply.
            int len, READ_SIZE = 4096, INTERVAL_LOOP = 10; long INTERVAL_DATA = 100;
            String data; char chbuf[]=new char[READ_SIZE];
            while(!closeListener){
                try{
                    if (!redirectInput && osHasChanged){
                        Thread.sleep(INTERVAL_DATA);
                        // If nothing is ready yet, osHasChanged stays set and the next pass waits
                        // again, so a slow command is polled roughly every 110 ms until it prints.
                        if (inputReader.ready()){
                            osHasChanged=false;
                            data=""; while (inputReader.ready()){
                                len=inputReader.read(chbuf, 0, READ_SIZE);
                                data+=new String(chbuf,0,len);
                                }
                            // On a non-root shell, an ls error is replaced by a listing built
                            // entry by entry.
                            if(data.contains("Permission denied")&&data.startsWith("ls:")) data=ls_perm_denied(ActivityATEmulator.this,data);
                            Message.obtain(outPrinter, 0, data.trim()).sendToTarget();
                        }
                        // Output always comes (exec appends an echo), so an empty message redraws
                        // the prompt only when the shell has exited.
                        if (osHasChanged && hasExited()) {osHasChanged=false; Message.obtain(outPrinter, 0, "" ).sendToTarget();}
                    }
                    // Short idle pause keeps the loop from spinning while no command is pending.
                    Thread.sleep(INTERVAL_LOOP);
                }catch (Exception e) {}
            }
        }
    };

    // Created while the activity is constructed on the main thread, so handleMessage runs there;
    // the what value 0 is the only one handled.
    private Handler outPrinter=new Handler(){
        @Override
        public void handleMessage(Message msg){
            if(msg.what==0){
                final String data=(String)msg.obj;
                // pwd waits for a command that still runs, so it is asked off the main thread
                new Thread(){ public void run(){
                final String newdir=execPrivate("pwd");
                runOnUiThread(new Runnable() {@Override public void run() {
                // The input field still holds the command with its newline, so output lands on the
                // next line, e.g. prompt "$/>", input "ls\n", data "a" gives "\n$/>ls\na".
                out.append("\n"+prompt.getText()+in.getText()+data);
                prompt.setText((ROOT?"#":"$")+newdir+">");
                // Clearing the field fires the watcher with "", which has no newline, so nothing
                // is executed.
                in.setText("");
                // Posted so the scroll happens after layout has measured the new text height.
                scroll.post(new Runnable() {@Override public void run() {scroll.scrollTo(0,out.getHeight());}});
                }});
                }}.start();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences("AT_preferences", MODE_PRIVATE);
        dip = prefs.getInt(AE_DIP_SIZE, 12);
        int theme = prefs.getInt("AT_theme", 0);
        // The theme must be set before super.onCreate inflates any views; values outside 0 to 4
        // keep the manifest theme.
        if (theme == 0) setTheme(R.style.AppThemeLight);
        if (theme == 1) setTheme(R.style.AppThemeDark);
        if (theme == 2) setTheme(R.style.AppThemeLight_2);
        if (theme == 3) setTheme(R.style.AppThemeDark_2);
        if (theme == 4) setTheme(R.style.AppThemeDark_3);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atemulator);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // initializeToolbar looks the toolbar up by id itself and installs it as the support
        // action bar, which the setTitle override and setToolbarHomeIndicator need.
        initializeToolbar(mToolbar);
        setToolbarHomeIndicator();
        expandToolbar();
        allowToolbarScroll(mToolbar, false);
        setTitle("AT Terminal ver 1.99.1");
        scroll = (ScrollView) findViewById(R.id.at_emulator_scroll);
        out = (TextView) findViewById(R.id.at_emulator_out);
        out.setTextSize(dip);
        in = (EditText) findViewById(R.id.at_emulator_in);
        in.setTextSize(dip);
        in.addTextChangedListener(textWatcher);
        in.requestFocus();
        prompt = (TextView) findViewById(R.id.at_emulator_prompt);
        prompt.setTextSize(dip);
        // Asks for root if the preference says so; open falls back to sh when su is refused, then
        // starts the listener once.
        open(prefs.getBoolean("AT_root", false), true);
        // The first prompt shows "/" directly instead of asking the new shell for pwd.
        prompt.setText((ROOT?"#":"$")+"/>");
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Only a real finish closes the shell and stops the listener; a destroy without finishing
        // leaves them running.
        if(isFinishing()) {
            close(true);
            try {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard; any failure here is ignored.
                imm.hideSoftInputFromWindow(in.getWindowToken(), 0);
            } catch (Exception e) {}
        }
    }

    @Override
    public void onBackPressed() { back(); }

    private void back(){
        finish();
    }

    @Override
    public void setTitle(CharSequence title) {
        // Goes to the support action bar, so it works only after setSupportActionBar has run.
        getSupportActionBar().setTitle(title);
    }

    public void initializeToolbar(Toolbar toolbar) {
        // update toolbar
        Toolbar toolbar1 = (Toolbar) findViewById(R.id.toolbar);
        toolbar1.setTitleTextColor(rColor(android.R.color.white));
        setSupportActionBar(toolbar1);
        String title = getString(R.string.app_name);
        setTitle(title);
        // compatibility for toolbar shadow in versions below lollipop
        if (Build.VERSION.SDK_INT <= 20) findViewById(R.id.appBarShadow).setVisibility(View.VISIBLE);
    }

    public void collapseToolbar() {
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        boolean state = false;
        boolean animate = true;
        appBarLayout.setExpanded(state, animate);
    }

    public void expandToolbar() {
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        boolean state = true;
        boolean animate = true;
        appBarLayout.setExpanded(state, animate);
    }

    // Flags 0 pin the toolbar; SCROLL with ENTER_ALWAYS hides it on scroll and brings it back on
    // any scroll toward the top.
    public void allowToolbarScroll(Toolbar toolbar, boolean scrollable) {
        AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        if (scrollable) {
            toolbarLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                    | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        } else {
            toolbarLayoutParams.setScrollFlags(0);
        }
    }

    public void setToolbarHomeIndicator() {
        // tint the toolbar's back arrow white and show it as home indicator
        final Drawable upArrow = rDrawable(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // SRC_ATOP paints white only over the icon's opaque pixels, keeping its shape.
        upArrow.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    //
    // toolbar
    //
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int menuResId=R.menu.menu_atemulator;
        getMenuInflater().inflate(menuResId, menu);
        return super.onCreateOptionsMenu(menu);
        }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
        }

    // Both the home arrow and the exit item end up in finish, which in turn closes the shell in
    // onDestroy.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result; int i=item.getItemId();
        switch (i){
            case android.R.id.home :
                 onBackPressed();
                 result = true;
                 break;
            case R.id.action_mount:
                cmd0();
                result = true;
                break;
            case R.id.action_chmod:
                cmd1();
                result = true;
                break;
            case R.id.action_controls:
                cmd2();
                result = true;
                break;
            case R.id.action_zoomin:
                cmd3();
                result = true;
                break;
            case R.id.action_zoomout:
                cmd4();
                result = true;
                break;
            case R.id.action_exit:
                back();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
            }
        return result;
        }

    //
    // commands
    //
    private void cmd0(){
        // List positions 0 to 3 map in order to mountDirFS calls for system and root, in rw or ro.
        new AlertDialog.Builder(this).setIcon(R.drawable.icon_gear).setTitle("mount")
            .setItems(new String[]{"System as RW","System as RO","RootFS as RW","RootFS as RO"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case  0 : mountDirFS("system", "rw"); break;
                        case  1 : mountDirFS("system", "ro"); break;
                        case  2 : mountDirFS("root","rw");    break;
                        case  3 : mountDirFS("root","ro");    break;
                    }
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {}})
            .show();
        }

    // Pre-fills a chmod command ending in the current directory and puts the cursor at the end, so
    // the user types the path; nothing runs until Enter adds a newline.
    private void cmd1(){
        new AlertDialog.Builder(this).setIcon(R.drawable.icon_gear).setTitle("chmod")
            .setItems(new String[] {"chmod  0777  path/[ . . . ]","chmod  0755  path/[ . . . ]","chmod  0700  path/[ . . . ]","chmod  0655  path/[ . . . ]","chmod  0640  path/[ . . . ]","chmod  0600  path/[ . . . ]"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Runs on the UI thread and blocks until the shell echoes the marker.
                    String cwd = execPrivate("pwd");
                    if (!cwd.endsWith("/")) cwd += "/";
                    // "chmod 0777 " is 11 characters, so pos is the end of the text: cwd "/sdcard"
                    // becomes "/sdcard/", and pos 8 + 11 = 19 is the text's length.
                    int pos = cwd.length() + 11;
                    switch (which) {
                        case 0:
                            in.setText("chmod 0777 " + cwd);
                            in.setSelection(pos);
                            break;
                        case 1:
                            in.setText("chmod 0755 " + cwd);
                            in.setSelection(pos);
                            break;
                        case 2:
                            in.setText("chmod 0700 " + cwd);
                            in.setSelection(pos);
                            break;
                        case 3:
                            in.setText("chmod 0655 " + cwd);
                            in.setSelection(pos);
                            break;
                        case 4:
                            in.setText("chmod 0640 " + cwd);
                            in.setSelection(pos);
                            break;
                        case 5:
                            in.setText("chmod 0600 " + cwd);
                            in.setSelection(pos);
                            break;
                    }
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {}})
        .show();
        }

    // The appended newline makes the watcher call exec; no signal reaches the shell, since exec
    // treats ^D as the end of a heredoc body and otherwise only redraws the prompt.
    private void cmd2(){
        new AlertDialog.Builder(this).setIcon(R.drawable.btn_ctrl).setTitle("controls")
            .setItems(new String[] {"Ctrl+D  (end cat, dd, redir)","Crtl+C  (cancel command)"}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            in.append("^D\n");
                            break;
                        case 1:
                            in.append("^C\n");
                            break;
                    }
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {}})
            .show();
        }

    // Each tap grows the size by one and commits it right away, so the next onCreate starts at the
    // new size.
    private void cmd3() {
        dip++;
        prefs.edit().putInt(AE_DIP_SIZE, dip).commit();
        out.setTextSize(dip);
        in.setTextSize(dip);
    prompt.setTextSize(dip);
        }

    // Same as cmd3 but shrinks the size by one.
    private void cmd4() {
        dip--;
        prefs.edit().putInt(AE_DIP_SIZE, dip).commit();
        out.setTextSize(dip);
        in.setTextSize(dip);
        prompt.setTextSize(dip);
        }

    //
    // process & exec methods
    //
    private boolean open(boolean root, boolean startListener){
        // ROOT is set first and reset to false by the sh fallback if su fails.
        if (root){
            try {
                ROOT = true;
                // request to su to get root
                process = new ProcessBuilder("su").redirectErrorStream(true).start();
                // id is sent so that a reply containing "uid=0" proves the shell really runs as
                // root.
                process.getOutputStream().write("id\n".getBytes());
                process.getOutputStream().flush();
                byte[] buffer = new byte[512]; int size=0;
                // Polls up to 100 times at 100 ms, about 10 s, until more than 2 bytes are
                // available, then reads up to 512 bytes once.
                for (int i=0;i<100 && size==0;i++) {
                    if (process.getInputStream().available()>2)
                    {size=process.getInputStream().read(buffer,0,512);break;}
                    Thread.sleep(100);
                }
                root=new String(buffer,0,size).contains("uid=0");
                if (!root) process.destroy();
            }catch (Exception e) { root = false; }
        }
        // A refused or silent su ends here with a plain sh; false is returned only if sh itself
        // cannot start, leaving the old streams in place.
        if(!root) try{
            ROOT = false;
            process = new ProcessBuilder("sh").redirectErrorStream(true).start();
        }catch (Exception e) {return false; }
        // Rebinding the static streams is what lets an already running listener follow a restarted
        // shell.
        outputWriter=new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
        inputReader=new BufferedReader(new InputStreamReader(process.getInputStream()));
        if(startListener){
            closeListener=false;
            // A Thread can be started only once, so only the first open passes true.
            isListener.start();
        }
        return true;
    }

    // Keeps the listener running and only swaps the process; the old shell's working directory and
    // variables are lost.
    private void restart(boolean root) {
        close(false);
        open(root,false);
    }

    // Joining waits for the listener to leave its current sleep; any exception returns false and
    // skips the remaining shutdown steps.
    private boolean close(boolean closeListener){
        try {if(closeListener){
            this.closeListener=true;
            isListener.join();
            }
            outputWriter.write("exit\n"); outputWriter.flush();
            outputWriter.close(); inputReader.close();
            process.destroy();
        } catch (Exception e) {return false;}
        return true;
    }

    private void exec(String command){
    this.cmd=command.trim();
    try {
        if (!redirectInput){
            // sh and bash restart a plain shell and su a root one; the empty message redraws the
            // prompt. Commands ending in ">" or "<", or holding ^D/^C, are never sent to the
            // shell.
            if(cmd.equals("sh")||cmd.equals("bash"))
            {restart(false);Message.obtain(outPrinter, 0, "").sendToTarget();return;}
            else if(cmd.equals("su"))
            {restart(true);Message.obtain(outPrinter, 0, "").sendToTarget();return;}
            else if(cmd.equals("exit")){
                // In a plain shell exit closes the activity; in a root shell it drops back to a
                // new sh.
                if(!ROOT){finish();return;}
                else{restart(false);Message.obtain(outPrinter, 0, "").sendToTarget();return;}
            }
            else if(cmd.contains("^D")||cmd.contains("^C"))
            {Message.obtain(outPrinter, 0, "").sendToTarget();return;}
            else if(cmd.endsWith(">")||cmd.endsWith("<"))
            {Message.obtain(outPrinter, 0, "").sendToTarget();return;}
            else if(cmd.equals("cat")||cmd.startsWith("cat >")||cmd.equals("dd")||cmd.startsWith("dd >")||cmd.startsWith("dd of=")){
                // A user heredoc is cut off and replaced by one ended by the literal word ^D, e.g.
                // "cat > f" is written as "cat > f << ^D"; no echo follows, so the listener does
                // not wait for output.
                if(cmd.contains("<<"))cmd=cmd.substring(0,cmd.indexOf("<<"));
                outputWriter.write(cmd+" << ^D\n");
                outputWriter.flush();
                redirectInput=true;
                return;
                }
            }
    if(redirectInput){
        // Until ^D appears nothing is sent, and because the field is not cleared the body lines
        // keep piling up in it.
        if(!cmd.contains("^D"))return;
        // Drops the cat/dd line and keeps the body: "cat > f\nhello\n^D" gives start 8 and ^D at
        // 14, so "hello\n^D" is written, closing the heredoc.
        int start=cmd.indexOf("\n")+1;
        int ctrlD=cmd.indexOf("^D");
        cmd=cmd.substring(start,ctrlD).trim()+"\n^D";
        redirectInput=false;
        }
    //
    //             [exec]
    //          send command followed by an echo in OS stream, then set flag
    //
    outputWriter.write(cmd+"\n"+"echo"+"\n");
    // For a silent command such as cd, the echo's empty line is what the listener reads, so the
    // prompt still refreshes.
    osHasChanged=true;
    outputWriter.flush();
    } catch (Exception e) {osHasChanged=false; Message.obtain(outPrinter, 0, "").sendToTarget();}
    }

    // exitValue throws IllegalThreadStateException while the process is still running.
    private static boolean hasExited(){
        try {process.exitValue(); return true;}
        catch (IllegalThreadStateException e) {return false;}
    }

    //
    //  runs a command on the shell and returns its output
    //
    private String execPrivate(String CMD){
        // Writes the command and then "echo *READY*", and reads until the marker shows up, with no
        // timeout. It returns the trimmed text before the last marker, or what was read so far if
        // an exception occurs. It runs in the shared shell, so pwd reflects earlier cd commands.
        String data=""; String READY="*READY*";
        int size=0; int BUFFER_SIZE=4096; char[] chbuf=new char[4096];
        // The command needs its own newline, or the marker echo would be joined onto it.
        final String cmd = CMD.endsWith("\n") ? CMD : CMD + "\n";
        try {
            outputWriter.write(cmd);
            outputWriter.write("echo "+READY+"\n");
            outputWriter.flush();
            while (!data.contains(READY)) {
                while (inputReader.ready()) {
                    size = inputReader.read(chbuf, 0, BUFFER_SIZE);
                    data += new String(chbuf, 0, size);
                }
                Thread.sleep(10);
            }
            data = data.substring(0, data.lastIndexOf(READY)).trim();
            if (data.length() == 0) data = "";
        }catch(Exception e){}
        return data;
    }

    //
    // find the /system entry in the mount output:
    // info[0] is the partition block, info[1] the filesystem type (yaffs, ext or the given type)
    // returns null if /system is not listed
    //
    private String[] getSystemPartitionInfo(){
        // E.g. "/dev/block/mmcblk0p9 /system ext4 ro 0 0" gives info[0] "/dev/block/mmcblk0p9" and
        // info[1] "ext4"; a line without "/dev" uses its first token.
        String[] info = new String[2];
        String[] mnt  = execPrivate("mount").split("\n");
        String   sys  = null;
        for (String m : mnt) if (m.contains("/system ")) {sys=m;break;}
        if (sys == null) info = null;
        else{
            int blk = sys.indexOf("/dev");
            info[0] = sys.substring(Math.max(0, blk));
            info[0] = info[0].substring(0, info[0].indexOf(" "));
            int img = sys.indexOf("yaffs");
            if (img < 0) {
                img = sys.indexOf("ext");
                if (img < 0) {
                    // No yaffs or ext in the line: take the word after "type ", or, without "type
                    // ", the word after "/system ".
                    img = sys.indexOf("type ") + 5;
                    if (img < 5) img = sys.indexOf("/system ") + 8;
                }
            }
            info[1] = sys.substring(img);
            info[1] = info[1].substring(0, info[1].indexOf(" "));
        }
        return info;
    }

    private void mountDirFS(String block,String ro_or_rw){
        // rootfs
        if(block.equals("root")){
            // The command is shown in the input field without a newline, so the watcher does not
            // fire; exec runs it once, and the transcript line then shows it next to the prompt.
            String cmd="mount -o remount,"+ro_or_rw+" -t rootfs rootfs /";
            in.setText(cmd);
            exec(cmd);
            }
        // system dir
        if(block.equals("system")){
            String[] spi  = getSystemPartitionInfo();
            // When mount lists no /system line, "/system" and "ext4" are used as device and type.
            if(spi==null){spi=new String[]{"/system","ext4"};}
            String cmd="mount -o remount,"+ro_or_rw+" -t "+spi[1]+" "+spi[0]+" /system";
            in.setText(cmd);
            exec(cmd);
            }
        }

    //
    //  list of private/inaccessible entries under / and /data
    //

    private static final String[] rootList = new String[]
       {"acct","bin","cache","charger","config","cust","d","data","default.prop","dev","etc","file_contexts",
        "firmware","fstab."+Build.DEVICE,"home","init","init."+Build.DEVICE+".diag.rc","init."+Build.DEVICE+".rc",
        "init."+Build.DEVICE+".usb.rc","init.environ.rc","init.rc","init.trace.rc","init.usb.configfs.rc",
        "init.usb.rc","init.zygote32.rc","init.zygote64_32.rc","lib","mnt","oem","opt","persist","proc","product",
        "property_contexts","res","root","sbin","sdcard","seapp_contexts","selinux_version","sepolicy",
        "service_contexts","storage","su","sys","system","usr","uventd."+Build.DEVICE+".rc","uventd.rc","var",
        "vendor","version","xbin"};

    // Candidate names under /data, probed one at a time like rootList under /; names a device
    // lacks drop out because ls reports "No such file". rootList builds device-specific init file
    // names from Build.DEVICE.
    private static final String[] dataList = new String[]
       {"adb","anr","app","app-asec","app-lib","app-private","audio","backup","bootchart","bugreports","connectivity",
        "dalvik-cache","data","drm","fpc","local","lost+found","media","mediarm","misc","nfc","property",
        "resource-cache","security","shared","system","time","tombstones","user","user_de"};

    //
    // listing accessible ls items in / /data /data/data /data/app
    //
    @SuppressLint("SdCardPath")
    public String ls_perm_denied(Context context, String perr){
        // Applies only to a non-root shell on API level 24 or later; otherwise the error text is
        // returned unchanged.
        if(!ROOT&&Build.VERSION.SDK_INT>23){
            String root="/";
            String data="/data/";
            String dApp="/data/app/";
            String dDat="/data/data/";
        String wDir=execPrivate("pwd");
        // the directory follows the first ':' of the ls error message
        String cDir=perr.split(":")[1].trim();
        if(cDir.equals(".")){
            cDir=slashes(wDir);
        }else if(!cDir.startsWith("/")&&!wDir.equals("/")){
            cDir=wDir+slashes(cDir);
        }else{
            cDir=slashes(cDir);
        }
        // Only the four directories below get a substitute listing; any other path keeps the
        // original error.
        if(!cDir.equals(root)&&!cDir.equals(data)&&!cDir.equals(dApp)&&!cDir.equals(dDat))return perr;
        String perM="Permission denied";
        String e_ex="No such file";
        String list=new String();
        String opts="";
        // Options from the user's ls command are reused, e.g. "ls -l /data" yields "-l ", so each
        // probe prints in the same format.
        String[] split=cmd.split(" ");
        //
        // getting options from real ls cmd
        //
        for (String opt : split)
            if (opt.trim().startsWith("-"))
                opts+=opt.trim()+" ";

        //           dir : /               /data
        //                 rootList        dataList
        if (cDir.equals(root)) {
            // Each entry is probed with "ls -a -d" on its full path, and the path is replaced by
            // the bare name, so the lines read like a listing of the directory.
            for (String item : rootList) {
                String path = root + item;
                String line = execPrivate("ls " + opts + "-a -d " + quotes(path));
                if (!line.contains(perM) && !line.contains(e_ex))
                    list += line.replace(path, item) + "\n";
            }
        }
        else if (cDir.equals(data))  {
            for (String item : dataList) {
                String path = data + item;
                String line = execPrivate("ls " + opts + "-a -d " + quotes(path));
                if (!line.contains(perM) && !line.contains(e_ex))
                    list += line.replace(path, item) + "\n";
            }
        }
        //           dir : /data/app                     given package
        else if (cDir.equals(dApp)) {
            // App directories may be named after the package or carry a "-1" or "-2" suffix;
            // File.exists picks the first that exists, and packages with none are skipped.
            ArrayList<String> array = new ArrayList<String>();
            List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
            for (ApplicationInfo app : apps) {
                String item = app.packageName;
                if (!new File(dApp + item).exists()) {
                    if (new File(dApp + item + "-1").exists())
                        item += "-1";
                    else if (new File(dApp + item + "-2").exists())
                        item += "-2";
                    else continue; // no app dir, no app to add to list
                }
                String path = dApp + item;
                String line = execPrivate("ls " + opts + "-a -d " + quotes(path));
                if (!line.contains(perM) && !line.contains(e_ex))
                    array.add(line.replace(path, item));
            }

            Collections.sort(array, String.CASE_INSENSITIVE_ORDER);
            list = TextUtils.join("\n", array);
        }
        //           dir : /data/data                    given package
        else if (cDir.equals(dDat)) {
            // Every installed package name is probed as a directory, and those that ls cannot
            // reach are left out.
            ArrayList<String> array = new ArrayList<String>();
            List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(0);
            for (ApplicationInfo app : apps) {
                String item = app.packageName;
                String path = dDat + item;
                String line = execPrivate("ls " + opts + "-a -d " + quotes(path));
                if (!line.contains(perM)&&!line.contains(e_ex))
                    array.add(line.replace(path, item));
            }
            Collections.sort(array, String.CASE_INSENSITIVE_ORDER);
            list = TextUtils.join("\n", array);
        }
        if(list.isEmpty())list="";
        // The substitute replaces the whole error; if no entry was reachable it is empty, and the
        // handler then shows only the prompt line.
        perr=list;
    }
    return perr;
    }

    // Adds a double quote at either end that lacks one, so paths with spaces stay one argument: /a
    // b becomes "/a b".
    public String quotes(String arg){
        if(!arg.startsWith("\""))arg="\""+arg;
        if(!arg.endsWith("\""))arg+="\"";
        return arg;
        }

    // Adds a leading and a trailing slash where missing, so "data" becomes "/data/" and compares
    // equal to the fixed paths in ls_perm_denied.
    public String slashes(String arg){
        if(!arg.startsWith("/"))arg="/"+arg;
        if(!arg.endsWith("/"))arg+="/";
        return arg;
        }

    private Drawable rDrawable(int resId) {
        return ContextCompat.getDrawable(this, resId);
        }

    private int rColor(int resId) {
        return ContextCompat.getColor(this, resId);
        }
}
