/*
 * Runs an interactive shell session inside an activity. open starts one "sh" or "su" child
 * process, and exec writes each typed command to its stdin once the input field ends in a newline.
 * A background listener thread polls stdout and posts each result to a main-looper handler. The
 * handler appends the result to the transcript and refreshes the prompt with the current
 * directory. The process, reader and writer are static and shared by the UI thread, the listener
 * and short-lived helper threads; execPrivate reuses the same streams to run hidden commands such
 * as pwd and mount, waiting for a marker line. Menu dialogs build mount, chmod and control-key
 * commands and feed them through the same input path.
 */
package scd.atools;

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
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.appbar.AppBarLayout;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TermEmuActivity extends AppCompatActivity
{
  // Main layout
  private ScrollView scroll;
  /**
   * out is the scrolling transcript, in is where commands are typed, and prompt shows the "#" or
   * "$" marker followed by the shell's working directory.
   */
  private TextView out;
  private EditText in;
  private TextView prompt;

  // Private
  private final TextWatcher textWatcher = new TextWatcher()
  {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }
    @Override
    public void afterTextChanged(Editable s)
    {
      // Fires on every edit, but exec runs only when the field's whole text ends in a newline,
      // i.e. after Enter. The field is cleared only by the handler, so while a heredoc is open the
      // text keeps growing and each Enter passes every line typed so far.
      String str = s.toString();
      if (str.endsWith("\n")) {
        exec(str);
      }
    }
  };
  /**
   * Static, so the shell streams belong to the class rather than to one activity instance; open
   * replaces them and every reader (listener, execPrivate, hasExited) reads whatever the fields
   * currently hold.
   */
  private static BufferedReader inReader;
  private static BufferedWriter outWriter;
  private static Process process = null;
  /**
   * Text size passed to setTextSize, which treats it as sp; loaded from preferences with a default
   * of 12 and rewritten by both zoom actions.
   */
  private int dip;
  private SharedPreferences mPrefs;

  /**
   * Set to true by close to make the listener loop end before the streams are closed.
   */
  private boolean closeListener = false;
  /**
   * True while a cat or dd heredoc is being collected; exec then buffers lines instead of sending
   * them, and the listener stops reading.
   */
  private boolean redirectInput = false;
  /**
   * Raised after each command is written so the listener starts polling; cleared once output has
   * been read or the shell has exited.
   */
  private boolean osHasChanged = false;
  /**
   * Whether the current shell answered the id check with uid 0; it picks the "#" or "$" prompt and
   * decides whether exit leaves the activity.
   */
  private boolean ROOT = false;
  /**
   * Last trimmed command line, kept so ls_perm_denied can reuse its dash options.
   */
  private String cmd;

  private static final String AE_DIP_SIZE = "AE_dip_size";

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    boolean glass;
    int theme;

    // Any stored theme value of 1 or more selects the dark style and background.
    mPrefs = getSharedPreferences("AT_V2_preferences", 0);
    dip = mPrefs.getInt(AE_DIP_SIZE, 12);
    theme = mPrefs.getInt("AT_theme", 0);
    glass = mPrefs.getBoolean("AT_glass", false);
    // Theme and font style are applied before super.onCreate and setContentView so the inflated
    // views pick them up.
    setTheme((theme >= 1) ?
            R.style.AppThemeDark : R.style.AppTheme);
    TextConfig.applyFontStyle(this);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_term_emu);
    handleEdgeToEdge();
    View coordinatorLayout = findViewById(R.id.coordinator);
    coordinatorLayout.setBackgroundResource((theme >= 1) ?
            R.drawable.background_dark : R.drawable.background);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    initializeToolbar(toolbar);
    setToolbarHomeIndicator();
    // Expand Toolbar on activity launch:
    expandToolbar();
    // Keep the toolbar from scrolling out of view:
    allowToolbarScroll(toolbar, false);
    if (glass==true) {
      toolbar.setPopupTheme((theme >= 1) ?
              R.style.PopupMenuTransparencyDark : R.style.PopupMenuTransparency);
    }
    // Overrides the app name that initializeToolbar set, through the overridden setTitle that
    // writes to the action bar.
    setTitle("AT Terminal ver 2.3.5");
    scroll = (ScrollView) findViewById(R.id.at_emulator_scroll);
    out = (TextView) findViewById(R.id.at_emulator_out);
    out.setTextSize(dip);
    in = (EditText) findViewById(R.id.at_emulator_in);
    in.setTextSize(dip);
    in.addTextChangedListener(textWatcher);
    in.requestFocus();
    prompt = (TextView) findViewById(R.id.at_emulator_prompt);
    prompt.setTextSize(dip);
    // The handler must exist before open, because open starts the listener thread, which posts to
    // it.
    outPrinter = new OutPrinterHandler(this);
    // Tries su when the root preference is set and falls back to sh; ROOT then reflects which
    // shell actually started, so the first prompt shows "#" only on a confirmed root shell.
    open(mPrefs.getBoolean("AT_root", false), true);
    prompt.setText((ROOT ? "#" : "$") + "/>");
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // Only a real finish tears the shell down and joins the listener; a destroy caused by a
    // configuration change leaves the process running.
    if (isFinishing()) {
      close(true);
      try {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(in.getWindowToken(), 0);
      }
      catch (Exception ignored) {}
    }
  }

  @Override
  public void onBackPressed() {
    back();
  }

  private void back() {
    finish();
  }

  @Override
  public void setTitle(CharSequence title) {
    // getSupportActionBar is non-null only after setSupportActionBar, so this override can be
    // called only once initializeToolbar has run.
    getSupportActionBar().setTitle(title);
  }

  private void handleEdgeToEdge()
  {
    // The window draws behind the system bars, so the listener below supplies every offset by
    // hand.
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.coordinator), (v, insets)->
    {
      Insets sysBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
      Insets displayCutOuts = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
      Insets keyboard = insets.getInsets(WindowInsetsCompat.Type.ime());
      // Handle the Status bar & Toolbar appearance:
      int statusBar = LibUtil.getStatusBarHeight((android.app.Activity) (this));
      int dimBar = statusBar;
      dimBar += LibUtil.getToolbarHeight((android.app.Activity) (this));
      // The app bar is sized to the status bar plus the toolbar, and the toolbar is pushed down by
      // the status bar height so it sits below it.
      findViewById(R.id.appBarLayout).setLayoutParams(new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dimBar));
      View toolBar = findViewById(R.id.toolbar);
      // The cast requires the toolbar's parent to be an AppBarLayout.
      AppBarLayout.LayoutParams tbParam = (AppBarLayout.LayoutParams)toolBar.getLayoutParams();
      tbParam.topMargin = statusBar;
      toolBar.setLayoutParams(tbParam);
      // Handle text / button margins as needed:
      View myLayout = findViewById(R.id.root_layer);  // Root view.
      // Side navigation bars, as in landscape: the coordinator takes both nav-bar and cutout
      // padding and the inner root stays transparent. Otherwise the cutout padding moves to the
      // inner root, which is painted black. The bottom padding is the larger of the nav bar and
      // the keyboard, e.g. 48 and 300 give 300, so the input line stays above the keyboard.
      if (sysBars.left > 0 || sysBars.right > 0) {
        v.setPadding(sysBars.left + displayCutOuts.left, 0, sysBars.right + displayCutOuts.right, Math.max(sysBars.bottom, keyboard.bottom));
        myLayout.setPadding(0,0,0,0);
        myLayout.setBackgroundColor(Color.TRANSPARENT);
      }
      else {
        v.setPadding(sysBars.left, 0, sysBars.right, Math.max(sysBars.bottom, keyboard.bottom));
        myLayout.setPadding(displayCutOuts.left, 0, displayCutOuts.right, 0);
        myLayout.setBackgroundColor(Color.BLACK);
      }
      // Insets are returned unconsumed so child views still receive them.
      return insets;
    });
  }

  // Following are methods related to Toolbar show/hide:
  public void initializeToolbar(Toolbar _toolbar)
  {
    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitleTextColor(rColor(android.R.color.white));
    setSupportActionBar(toolbar);
    setTitle(getString(R.string.app_name));
  }

  public void collapseToolbar()
  {
    AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
    // The second argument animates the collapse.
    appBarLayout.setExpanded(false, true);
  }

  public void expandToolbar()
  {
    AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
    appBarLayout.setExpanded(true, true);
  }

  public void allowToolbarScroll(Toolbar toolbar, boolean allowScroll)
  {
    // Flags of 0 pin the toolbar; SCROLL with ENTER_ALWAYS would let it scroll away and reappear
    // on any reverse scroll.
    AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
    if (allowScroll) {
      params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
              AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
    } else {
      params.setScrollFlags(0);
    }
  }

  public void setToolbarHomeIndicator()
  {
    // Rebuild the “Back” button on the Toolbar, to be white:
    Drawable drawableSelf = rDrawable(R.drawable.ic_back_arrow_alpha);
    // SRC_ATOP with white repaints every non-transparent pixel white while keeping the icon's
    // alpha shape.
    drawableSelf.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP);
    getSupportActionBar().setHomeAsUpIndicator(drawableSelf);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
  }

  // Following are OptionsMenu methods:
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    this.getMenuInflater().inflate(R.menu.menu_term_emu, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    applyMenuItemTint(menu);
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    int id = item.getItemId();
    // noinspection SimplifiableIfStatement
    if (id == android.R.id.home) {  // This section is for the Back Button, in upper left.
      onBackPressed();
      return true;
    }
    else if (id == R.id.action_mount) {
      showMountDialog();
      return true;
    }
    else if (id == R.id.action_chmod) {
      showChmodDialog();
      return true;
    }
    else if (id == R.id.action_controls) {
      showControlsDialog();
      return true;
    }
    else if (id == R.id.action_zoomin) {
      zoomIn();
      return true;
    }
    else if (id == R.id.action_zoomout) {
      zoomOut();
      return true;
    }
    else if (id == R.id.action_exit) {
      back();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  public void applyMenuItemTint(Menu menu)
  {
    // Icons are tinted only when the stored theme is exactly 1. mutate gives each icon its own
    // state so the tint does not spread to other users of the same drawable. The catch absorbs a
    // missing item or icon.
    int theme = mPrefs.getInt("AT_theme", 0);
    if (theme == 1) {
      try {
        menu.findItem(R.id.action_mount).getIcon().mutate().setTint(Color.WHITE);
        menu.findItem(R.id.action_chmod).getIcon().mutate().setTint(Color.WHITE);
        menu.findItem(R.id.action_controls).getIcon().mutate().setTint(Color.WHITE);
        menu.findItem(R.id.action_zoomin).getIcon().mutate().setTint(Color.WHITE);
        menu.findItem(R.id.action_zoomout).getIcon().mutate().setTint(Color.WHITE);
        menu.findItem(R.id.action_exit).getIcon().mutate().setTint(Color.WHITE);
      }
      catch (Exception ignored) {}
    }
  }

  private void showMountDialog() {
    CustomDialog.makeAlertDialogRounded(
    new AlertDialog.Builder(TermEmuActivity.this)
            .setIcon(R.drawable.ic_outline_plain)
            .setTitle("mount").setItems(new String[]{
                    "System as RW",
                    "System as RO",
                    "RootFS as RW",
                    "RootFS as RO"},
      new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item)
        {
          // Item indices follow the list order: 0 and 1 remount /system read-write or read-only, 2
          // and 3 do the same for the root filesystem.
          switch(item) {
            case 3:
              mountDirFS("root", "ro");
              break;

            case 2:
              mountDirFS("root", "rw");
              break;

            case 1:
              mountDirFS("system", "ro");
              break;

            case 0:
              mountDirFS("system", "rw");
              break;
          }
        }
      }
    )
    .setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) { }
    })
    .show());
  }

  private void showChmodDialog() {   // Chmod: A dialog with Chmod command options:
    CustomDialog.makeAlertDialogRounded(
    new AlertDialog.Builder(TermEmuActivity.this)
            .setIcon(R.drawable.ic_outline_edit)
            .setTitle("chmod").setItems(new String[]{
      "chmod  0777  path/[ . . . ]",
      "chmod  0755  path/[ . . . ]",
      "chmod  0700  path/[ . . . ]",
      "chmod  0655  path/[ . . . ]",
      "chmod  0640  path/[ . . . ]",
      "chmod  0600  path/[ . . . ]"},
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int item) {
            // Asks the shell for its working directory and waits on this thread until the marker
            // reply arrives. A trailing slash is then added so a file name can be typed straight
            // after it.
            String pwd = execPrivate("pwd");
            if (!pwd.endsWith("/")) {
              pwd += "/";
            }
            // Cursor position worked out as pwd length plus 11, the length of "chmod 0600 ". For
            // example, pwd "/sdcard" becomes "/sdcard/" (8), so the cursor lands at 19, the end of
            // "chmod 0600 /sdcard/". setText adds no newline, so the watcher does not run the
            // command.
            int pos = pwd.length();
            switch (item)
            {
              case 5:
                in.setText("chmod 0600 " + pwd);
                pos += 11;
                break;

              case 4:
                in.setText("chmod 0640 " + pwd);
                pos += 11;
                break;

              case 3:
                in.setText("chmod 0655 " + pwd);
                pos += 11;
                break;

              case 2:
                in.setText("chmod 0700 " + pwd);
                pos += 11;
                break;

              case 1:
                in.setText("chmod 0755 " + pwd);
                pos += 11;
                break;

              case 0:
                in.setText("chmod 0777 " + pwd);
                pos += 11;
                break;

              default:
                return;
            }
            in.setSelection(pos);
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) { }
        }).show());
  }

  private void showControlsDialog() {   // Controls options list:
    CustomDialog.makeAlertDialogRounded(
    new AlertDialog.Builder(TermEmuActivity.this)
            .setIcon(R.drawable.ic_outline_plain)
            .setTitle("controls")
            .setItems(new String[]{
                    "Ctrl+D  (end cat, dd, redir)",
                    "Crtl+C  (cancel command)"},
                    new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int item)
                      {
                        // Appending text that ends in a newline triggers the watcher, so exec sees
                        // the literal "^C" or "^D" text; no signal is sent to the process. Outside
                        // a heredoc the line is only echoed, and "^D" closes an open heredoc.
                        switch(item) {
                          case 1:
                            in.append("^C\n");
                            break;

                          case 0:
                            in.append("^D\n");
                            break;
                        }
                      }
                    }
            )
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) { }
            }).show());
  }

  private void zoomIn() {   // Zoom-In:
    // Each tap changes the size by one unit and saves it at once, so all three views and the next
    // launch use the same value.
    dip++;
    mPrefs.edit().putInt(AE_DIP_SIZE, dip).apply();
    out.setTextSize(dip);
    in.setTextSize(dip);
    prompt.setTextSize(dip);
  }

  private void zoomOut() {   // Zoom-Out:
    dip--;
    mPrefs.edit().putInt(AE_DIP_SIZE, dip).apply();
    out.setTextSize(dip);
    in.setTextSize(dip);
    prompt.setTextSize(dip);
  }

  private boolean open(boolean root, boolean listener)
  {
    if (root)
    {
      try
      {
        // Set before the check; the fallback branch resets it when the root test fails.
        ROOT = true;
        // stderr is merged into stdout so the single reader sees error text, such as ls failures,
        // in order with normal output.
        process = new ProcessBuilder("su").redirectErrorStream(true).start();
        process.getOutputStream().write("id\n".getBytes());
        process.getOutputStream().flush();
        int read = 0;
        byte array[] = new byte[512];
        // Polls up to 100 times at 100 ms, about 10 seconds, for more than 2 bytes of reply to
        // "id", then takes one read of up to 512 bytes.
        for (int timeout = 0; timeout < 100; timeout++)
        {
          if (process.getInputStream().available() > 2)
          {
            read = process.getInputStream().read(array, 0, 512);
            break;
          }
          Thread.sleep(100);
        }
        // Root counts only if the reply contains "uid=0". On timeout read stays 0 and the empty
        // string fails the test; the su process is then destroyed and sh is started instead.
        root = new String(array, 0, read).contains("uid=0");
        if (root == false)
          process.destroy();
      } catch (Exception e)
      {
        root = false;
      }
    }
    if (root == false)
    {
      try
      {
        ROOT = false;
        process = new ProcessBuilder("sh").redirectErrorStream(true).start();
      } catch (Exception e)
      {
        return false;
      }
    }
    // Replaces the static streams, so the running listener and execPrivate move to the new shell
    // on their next access.
    outWriter = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
    inReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    // A Java Thread can be started only once, so only the first open starts the listener; restart
    // passes false and keeps the running loop.
    if (listener)
    {
      closeListener = false;
      isListener.start();
    }
    return true;
  }

  private void restart(boolean root)
  {
    // Keeps the listener running and only swaps the shell; the loop picks up the new reader
    // through the static field.
    close(false);
    open(root, false);
  }

  private boolean close(boolean listener)
  {
    try
    {
      // The join waits for the listener loop to finish its current pass before the reader is
      // closed under it.
      if (listener)
      {
        closeListener = true;
        isListener.join();
      }
      // Asks the shell to exit before destroying it. Any exception skips the remaining steps and
      // returns false.
      outWriter.write("exit\n");
      outWriter.flush();
      outWriter.close();
      inReader.close();
      process.destroy();
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }

  private void exec(String str)
  {
    cmd = str.trim();
    try
    {
      // Built-in handling applies only to the first line of a command; during a heredoc every line
      // goes to the collection branch below.
      if (!redirectInput)
      {
        // Switching shells restarts the process and posts an empty result, so the handler echoes
        // the line and redraws the prompt from the new shell's pwd.
        if (cmd.equals("sh") || cmd.equals("bash"))
        {
          restart(false);
          Message.obtain(outPrinter, 0, "").sendToTarget();
          return;
        }
        else if (cmd.equals("su"))
        {
          restart(true);
          Message.obtain(outPrinter, 0, "").sendToTarget();
          return;
        }
        else if (cmd.equals("exit"))
        {
          // A non-root shell's exit leaves the activity; a root shell's exit drops back to a plain
          // sh.
          if (!ROOT)
          {
            finish();
          }
          else
          {
            restart(false);
            Message.obtain(outPrinter, 0, "").sendToTarget();
          }
          return;
        }
        // Outside a heredoc, control-key text and lines ending in a bare redirection are echoed
        // but never sent to the shell.
        if (cmd.contains("^D") || cmd.contains("^C"))
        {
          Message.obtain(outPrinter, 0, "").sendToTarget();
          return;
        }
        else if (cmd.endsWith(">") || cmd.endsWith("<"))
        {
          Message.obtain(outPrinter, 0, "").sendToTarget();
          return;
        }
        else if (cmd.equals("cat") || cmd.startsWith("cat >") || cmd.equals("dd") || cmd.startsWith("dd >") || cmd.startsWith("dd of="))
        {
          if (cmd.contains("<<"))
          {
            cmd = cmd.substring(0, cmd.indexOf("<<"));
          }
          outWriter.write(cmd + " << ^D\n");
          outWriter.flush();
          redirectInput = true;
          return;
        }
      }
      if (redirectInput)
      {
        // Lines are held back until some line contains ^D.
        if (!cmd.contains("^D"))
        {
          return;
        }
        // The first line, the cat or dd command already sent, is skipped, and the body runs up to
        // ^D. For example, field "cat > a\nhello\n^D\n" gives start 8 and end 14, so "hello\n^D"
        // is sent.
        int start = cmd.indexOf("\n") + 1;
        int end = cmd.indexOf("^D");
        cmd = cmd.substring(start, end).trim() + "\n^D";
        redirectInput = false;
      }
      // A bare echo follows every command, so even a silent one prints a newline that the listener
      // can read to trigger the prompt refresh.
      outWriter.write(cmd + "\n" + "echo\n");
      osHasChanged = true;
      outWriter.flush();
    }
    catch (Exception e) {
      // A write failure, such as a closed stream, is shown in the transcript as the exception
      // text.
      osHasChanged = false;
      Message.obtain(outPrinter, 0, e.toString()).sendToTarget();
    }
  }

  private String execPrivate(String cmd)
  {
    String result = "";
    // A marker echo follows the command so the end of its output can be recognised on the stream
    // the listener also uses.
    if (!cmd.endsWith("\n"))
      cmd += "\n";
    try
    {
      outWriter.write(cmd);
      outWriter.write("echo *READY*\n");
      outWriter.flush();
      char buffer[] = new char[4096];
      // The loop ends only when the marker appears or a read throws, sleeping 10 ms between
      // drains.
      while (!result.contains("*READY*"))
      {
        while (inReader.ready())
        {
          int read = inReader.read(buffer, 0, buffer.length);
          result += new String(buffer, 0, read);
        }
        Thread.sleep(10);
      }
      int index;
      // Output before the last marker is returned trimmed; after an exception the raw accumulated
      // text is returned instead.
      if ((index = result.lastIndexOf("*READY*")) >= 0)
        return result.substring(0, index).trim();
    }
    catch (Exception e) { }
    return result;
  }

  private String[] getSystemPartitionInfo()
  {
    // Finds the first mount line containing "/system " and returns the device and filesystem type,
    // or null if no line matches.
    String mounts[] = execPrivate("mount").split("\n");
    String info[] = new String[2];
    String line = null, partition, filesystem;
    for (String mount : mounts)
    {
      if (mount.contains("/system "))
      {
        line = mount;
        break;
      }
    }
    if (line == null)
    {
      return null;
    }
    // The device runs from "/dev" (or the line start if absent) to the next space. For example
    // "/dev/block/mmcblk0p9 /system ext4 ro 0 0" gives "/dev/block/mmcblk0p9".
    partition = line.substring(Math.max(0, line.indexOf("/dev")));
    info[0] = partition;
    info[0] = info[0].substring(0, info[0].indexOf(" "));
    int index;
    // The filesystem starts at "yaffs", else "ext", else after "type ", else after "/system ".
    // When "type " is absent, indexOf gives -1, so the sum is 4 and fails the check of 5. "... on
    // /system type ext4 (ro)" gives "ext4".
    if ((index = line.indexOf("yaffs")) < 0)
    {
      if ((index = line.indexOf("ext")) < 0)
      {
        if ((index = line.indexOf("type ") + 5) < 5)
        {
          index = line.indexOf("/system ") + 8;
        }
      }
    }
    filesystem = line.substring(index);
    info[1] = filesystem;
    info[1] = info[1].substring(0, info[1].indexOf(" "));
    return info;
  }

  private void mountDirFS(String dir, String mode)
  {
    String command;
    if (dir.equals("root"))
    {
      // The command is shown in the field without a newline, so the watcher does not run it; exec
      // is called directly, and the handler later echoes the field text with the result.
      in.setText(command = "mount -o remount," + mode + " -t rootfs rootfs /");
      exec(command);
    }
    if (dir.equals("system"))
    {
      String info[] = getSystemPartitionInfo();
      // Without a /system mount line, the remount uses /system as the device and ext4 as the type.
      if (info == null) {
        info = new String[]{"/system", "ext4"};
      }
      in.setText(command = "mount -o remount," + mode + " -t " + info[1] + " " + info[0] + " /system");
      exec(command);
    }
  }

  /**
   * Names under / that are probed one by one when a non-root ls of / is refused; some entries
   * include the device name from Build.DEVICE.
   */
  private static final String[] rootList = {
          "acct",
          "bin",
          "cache",
          "charger",
          "config",
          "cust",
          "d",
          "data",
          "default.prop",
          "dev",
          "etc",
          "file_contexts",
          "firmware",
          "fstab." + Build.DEVICE,
          "home",
          "init",
          "init." + Build.DEVICE + ".diag.rc",
          "init." + Build.DEVICE + ".rc",
          "init." + Build.DEVICE + ".usb.rc",
          "init.environ.rc",
          "init.rc",
          "init.trace.rc",
          "init.usb.configfs.rc",
          "init.usb.rc",
          "init.zygote32.rc",
          "init.zygote64_32.rc",
          "lib",
          "mnt",
          "oem",
          "opt",
          "persist",
          "proc",
          "product",
          "property_contexts",
          "res",
          "root",
          "sbin",
          "sdcard",
          "seapp_contexts",
          "selinux_version",
          "sepolicy",
          "service_contexts",
          "storage",
          "su",
          "sys",
          "system",
          "usr",
          "uventd." + Build.DEVICE + ".rc",
          "uventd.rc",
          "var",
          "vendor",
          "version",
          "xbin"
  };
  /**
   * Names under /data probed one by one in the same way.
   */
  private static final String[] dataList = {
          "adb",
          "anr",
          "app",
          "app-asec",
          "app-lib",
          "app-private",
          "audio",
          "backup",
          "bootchart",
          "bugreports",
          "connectivity",
          "dalvik-cache",
          "data",
          "drm",
          "fpc",
          "local",
          "lost+found",
          "media",
          "mediarm",
          "misc",
          "nfc",
          "property",
          "resource-cache",
          "security",
          "shared",
          "system",
          "time",
          "tombstones",
          "user",
          "user_de"
  };

  /**
   * Polls every 10 ms. It reads only when a command was sent and no heredoc is open. After a 100
   * ms pause it drains whatever is ready. If nothing is ready, it keeps waiting, and posts an
   * empty result only when the shell has exited, so the prompt returns.
   */
  private final Thread isListener = new Thread() {
    public void run()
    {
      while (!closeListener)
      {
        try
        {
          if (!redirectInput && osHasChanged)
          {
            Thread.sleep(100);
            if (inReader.ready())
            {
              // Cleared before draining so each command's output is posted once.
              osHasChanged = false;
              char buffer[] = new char[4096];
              String result = "";
              while (inReader.ready())
              {
                int read = inReader.read(buffer, 0, buffer.length);
                result += new String(buffer, 0, read);
              }
              // Only ls output that starts with "ls:" and reports a refusal or missing entry is
              // rebuilt; everything else passes through unchanged.
              if (result.startsWith("ls:") && (result.contains("Permission denied") || result.contains("No such file")))
              {
                result = ls_perm_denied(TermEmuActivity.this, result);
              }
              Message.obtain(outPrinter, 0, result.trim()).sendToTarget();
            }
            // Runs only when nothing was readable; if the shell has ended, an empty result still
            // brings the prompt back.
            if (osHasChanged && hasExited())
            {
              osHasChanged = false;
              Message.obtain(outPrinter, 0, "").sendToTarget();
            }
          }
          Thread.sleep(10);
        }
        catch (Exception e) { }
      }
    }
  };

  /**
   * exitValue throws IllegalThreadStateException while the process is still running, which maps to
   * false.
   */
  private static boolean hasExited()
  {
    try {
      process.exitValue();
      return true;
    }
    catch (IllegalThreadStateException e) {
      return false;
    }
  }

  private OutPrinterHandler outPrinter;

  /**
   * Static nested class holding the activity explicitly; bound to the main looper, so
   * handleMessage runs on the UI thread. Only what 0 is handled, and its obj is the result text.
   */
  private static class OutPrinterHandler extends Handler {

    private final TermEmuActivity activity;

    OutPrinterHandler(TermEmuActivity activity) {
      super(Looper.getMainLooper());
      this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
      switch (msg.what)
      {
        case 0:
          final String message = (String) msg.obj;
          // The pwd query blocks until the shell answers, which is only after a command that still
          // runs has ended, so it runs on its own thread and the views change once it returns.
          new Thread() {
            public void run() {
              final String pwd = activity.execPrivate("pwd");
              activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  // Echo line built from the current prompt, the field text (which already ends in
                  // a newline when typed) and the result. For example "$/sdcard>" and "ls\n" with
                  // "a\nb" append "\n$/sdcard>ls\na\nb".
                  activity.out.append("\n" + activity.prompt.getText() + activity.in.getText() + message);
                  activity.prompt.setText((activity.ROOT ? "#" : "$") + pwd + ">");
                  activity.in.setText("");
                  // Posted so the scroll runs after layout has grown to fit the appended text.
                  activity.scroll.post(new Runnable() {
                    @Override
                    public void run() {
                      activity.scroll.scrollTo(0, activity.out.getHeight());
                    }
                  });
                }
              });
            }
          }.start();
          break;
      }
    }
  }

  public String ls_perm_denied(Context context, String result)
  {
    // Output is rebuilt only for a non-root shell on API levels above 23.
    if (ROOT) {
      return result;
    }
    else if (Build.VERSION.SDK_INT <= 23) {
      return result;
    }
    String pwd = execPrivate("pwd");
    // Takes the text between the first two colons, e.g. "ls: /data: Permission denied" gives
    // "/data". "." means the working directory, and a path relative to a non-root pwd is joined to
    // it. For example pwd "/storage" and "emulated" give "/storage/emulated/".
    String dirname = result.split(":")[1].trim();
    if (dirname.equals(".")) {
      dirname = slashes(pwd);
    }
    else if ( (dirname.startsWith("/")) || (pwd.equals("/")) ) {
      dirname = slashes(dirname); // abs-path
    }
    else {
      dirname = pwd + slashes(dirname); // rel-path
    }
    // Only these six directories are rebuilt; any other path returns the original error.
    if (dirname.equals("/") || dirname.equals("/data/") || dirname.equals("/data/app/") || dirname.equals("/data/data/") || dirname.equals("/storage/") || dirname.equals("/storage/emulated/"))
    {
      // Dash options from the last typed command are reused; "ls -l /data" yields "-l ".
      String paths[] = cmd.split(" "), opts = "";
      result = "";
      for (String opt: paths) {
        if (opt.trim().startsWith("-")) {
          opts += opt.trim() + " ";
        }
      }
      String ls_abspath[] = {};
      if (dirname.equals("/")) {
        ls_abspath = rootList;
        for (String item: ls_abspath) {
          String abspath = "/" + item;
          // -d lists each entry itself rather than its contents; the full path is then replaced by
          // the bare name so the lines read like a directory listing. Entries that still fail are
          // dropped.
          String fix = execPrivate("ls " + opts + "-a -d " + quotes(abspath));
          if (!(fix.contains("Permission denied") || fix.contains("No such file"))) {
            result += fix.replace(abspath, item) + "\n";
          }
        }
      }
      else if (dirname.equals("/data/")) {
        ls_abspath = dataList;
        for (String item: ls_abspath) {
          String abspath = "/data/" + item;
          String fix = execPrivate("ls " + opts + "-a -d " + quotes(abspath));
          if (!(fix.contains("Permission denied") || fix.contains("No such file"))) {
            result += fix.replace(abspath, item) + "\n";
          }
        }
      }
      else if (dirname.equals("/data/app/")) {
        List<String> packagesList = new ArrayList<String>();
        for (ApplicationInfo app: context.getPackageManager().getInstalledApplications(0)) {
          String item = app.packageName;
          String name = app.sourceDir;
          // The install folder is tried as the package name, then with -1 or -2 suffixes, then
          // derived from sourceDir; 10 is the length of "/data/app/".
          // "/data/app/com.x-abc/base.apk" yields "com.x-abc".
          if (new File("/data/app/" + item).exists())  {}
          else if (new File("/data/app/" + item + "-1").exists()) {
            item = item + "-1";
          }
          else if (new File("/data/app/" + item + "-2").exists()) {
            item = item + "-2";
          }
          else if ( (name != null) && name.startsWith("/data/app/" + item) ) {
            int start=name.lastIndexOf(File.separator);
            if (10<start)
              item = name.substring(10, start);
            else
              item = name.substring(start+1);
          }
          else if ( (name != null) && name.startsWith("/data/app/") ) {
            // For a sourceDir under /data/app that does not start with the package name, the cut
            // stops at "/package". "/data/app/~~r/com.x-y/base.apk" yields "~~r", the first-level
            // folder.
            int start=name.lastIndexOf(File.separator + item);
            if (10<start)
              item = name.substring(10, start);
            else
              item = name.substring(start+1);
          }
          else {
            continue;
          }
          String abspath = "/data/app/" + item;
          String fix = execPrivate("ls " + opts + "-a -d " + quotes(abspath));
          if (!(fix.contains("Permission denied") || fix.contains("No such file"))) {
            packagesList.add(fix.replace(abspath, item));
          }
        }
        // Package listings are sorted case-insensitively and joined with newlines.
        Collections.sort(packagesList, String.CASE_INSENSITIVE_ORDER);
        result = TextUtils.join("\n", packagesList);
      }
      else if (dirname.equals("/data/data/")) {
        List<String> packagesList = new ArrayList<String>();
        for (ApplicationInfo app: context.getPackageManager().getInstalledApplications(0)) {
          String item = app.packageName;
          String abspath = "/data/data/" + item;
          String fix = execPrivate("ls " + opts + "-a -d " + quotes(abspath));
          if (!(fix.contains("Permission denied") || fix.contains("No such file"))) {
            packagesList.add(fix.replace(abspath, item));
          }
        }
        Collections.sort(packagesList, String.CASE_INSENSITIVE_ORDER);
        result = TextUtils.join("\n", packagesList);
      }
      else if (dirname.equals("/storage/")) {
        ls_abspath = new String[] {"0123-4567", "emulated", "self"};
        for (String item: ls_abspath) {
          String abspath = "/storage/" + item;
          String fix = execPrivate("ls " + opts + "-a -d " + quotes(abspath));
          if (!(fix.contains("Permission denied") || fix.contains("No such file"))) {
            result += fix.replace(abspath, item) + "\n";
          }
        }
      }
      else if (dirname.equals("/storage/emulated/")) {
        ls_abspath = new String[] {"0", "999", "obb"};
        for (String item: ls_abspath) {
          String abspath = "/storage/emulated/" + item;
          String fix = execPrivate("ls " + opts + "-a -d " + quotes(abspath));
          if (!(fix.contains("Permission denied") || fix.contains("No such file"))) {
            result += fix.replace(abspath, item) + "\n";
          }
        }
      }
      if (result.isEmpty()) {
        result = "";
      }
    }
    return result;
  }

  public String quotes(String input)
  {
    // Adds a double quote at each end that lacks one, so "/data/x" becomes "\"/data/x\"".
    if (input.startsWith("\""))   {     }
    else { input = "\"" + input; }
    if (input.endsWith("\""))   {     }
    else { input += "\""; }
    return (input);
  }

  public String slashes(String input)
  {
    // Ensures a leading and trailing slash: "data" becomes "/data/", and "/" stays "/".
    if (input.startsWith("/"))   {     }
    else { input = "/" + input; }
    if (input.endsWith("/"))   {     }
    else { input += "/"; }
    return (input);
  }

  /**
   * Loads a drawable through ContextCompat, which handles API-level differences.
   */
  private Drawable rDrawable(int id) {
    return (ContextCompat.getDrawable(this, id));
  }

  private int rColor(int id) {
    return (ContextCompat.getColor(this, id));
  }

}
