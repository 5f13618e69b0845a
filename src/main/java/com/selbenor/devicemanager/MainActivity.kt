/*
 * Hosts the main screen: a list of UI reporting items fed by an injected observable, and an
 * options menu whose support entry asks for an access code before showing the environment controls
 * and opening the support screen. An environment change can come from three paths: a preset picked
 * in a spinner, a name and JSON typed into a dialog, or a document picked through the system
 * chooser. Each path calls MainViewModel.changeEnvironment and, on success, shows a popup that
 * restarts the whole process. All Rx subscriptions share one CompositeDisposable that is disposed
 * in onDestroy, and a local broadcast with action "KEY_LOCK" closes the screen.
 */
package com.selbenor.devicemanager

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import butterknife.Unbinder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.selbenor.devicemanager.configuration.EnvironmentSwitcherManager
import com.selbenor.devicemanager.injection.UI_REPORTING_ITEMS_OBSERVABLE
import com.selbenor.devicemanager.migration.DeviceManagerMigrationHelper
import com.selbenor.devicemanager.support.SupportActivity
import com.selbenor.devicemanager.support.SupportViewModel
import com.selbenor.devicemanager.ui.MainViewModel
import com.selbenor.devicemanager.ui.RecyclerLinearLayoutManager
import com.selbenor.devicemanager.ui.ReportingAdapter
import com.selbenor.devicemanager.utils.JsonUtils
import com.fennevik.common.android.ContextUtils
import com.fennevik.common.android.base.BaseRxActivity
import com.fennevik.common.log.Log
import com.fennevik.sqoolcommon.configuration.model.ConfigurationServices
import com.fennevik.sqoolcommon.tracking.UiReportingItem
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import java.util.logging.Level
import java.util.logging.Logger
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class MainActivity : BaseRxActivity() {

    companion object {
        val LOG: Logger = Logger.getLogger(MainActivity::class.java.name)
    }

    /**
     * ButterKnife fills these views in onCreate, so reading any of these lateinit fields before
     * that bind throws UninitializedPropertyAccessException.
     */
    @BindView(R.id.env_spinner)
    lateinit var spinner: Spinner
    @BindView(R.id.env_validate_button)
    lateinit var validateButton: Button

    @BindView(R.id.add_env_button)
    lateinit var addNewEnvButton: Button

    @BindView(R.id.recycler)
    lateinit var recycler: RecyclerView

    /**
     * Holds the result of the bind in onCreate so that onDestroy can release the view bindings; it
     * is null before the bind and after the unbind.
     */
    private var unbinder: Unbinder? = null

    private val deviceManagerMigrationHelper: DeviceManagerMigrationHelper by inject()
    /**
     * Filled from supportViewModel.getCode() on every press of the access dialog's positive
     * button, so a code that changes between presses is picked up; it is null until the first
     * press.
     */
    var code: String? = null
    private val mainViewModel: MainViewModel by viewModel()
    private val supportViewModel: SupportViewModel by viewModel()

    /**
     * Collects every subscription this screen makes, including pending environment changes, so one
     * dispose in onDestroy stops them all; after that dispose, RxJava disposes any further add at
     * once.
     */
    private var disposable = CompositeDisposable()
    /**
     * Registered only with LocalBroadcastManager, so only broadcasts sent inside this app's
     * process reach it; the action check repeats the filter used at registration.
     */
    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "KEY_LOCK")
                finish()
        }
    }
    private val reportingAdapter = ReportingAdapter(this)
    /**
     * Resolved by Koin through the UI_REPORTING_ITEMS_OBSERVABLE qualifier; each emission is a
     * whole list that replaces the adapter's data.
     */
    private val uiReportingListObservable: Observable<List<UiReportingItem>> by inject(UI_REPORTING_ITEMS_OBSERVABLE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must follow setContentView, because ButterKnife looks up the annotated views in the
        // inflated layout.
        unbinder = ButterKnife.bind(this@MainActivity)

        // Setting up recycler view
        recycler.adapter = reportingAdapter
        recycler.layoutManager = RecyclerLinearLayoutManager(this@MainActivity)

        // Registered here and unregistered in onDestroy, so the receiver stays active for the
        // whole life of the activity, including while it is stopped.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(receiver, IntentFilter("KEY_LOCK"))
        // The migration check runs before the VPN setup, and the same helper is cleaned up in
        // onDestroy.
        deviceManagerMigrationHelper.checkMigrateIfNeed()
        deviceManagerMigrationHelper.setupVpn()
    }

    /**
     * Runs only from the access-code callback and can run many times; each run makes the spinner
     * and both buttons visible again and replaces the spinner adapter and both click listeners
     * instead of adding new ones.
     */
    private fun setSwitchEnvironmentUI() {

        spinner.visibility = View.VISIBLE
        spinner.adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, EnvironmentSwitcherManager.EnvironmentEnum.values())
        // Preselects the constant whose name equals the current environment in upper case, so a
        // stored "abc" would match a constant ABC; a value that matches no constant falls back to
        // CUSTOM_CONFIG.
        spinner.setSelection(
            EnvironmentSwitcherManager
                .EnvironmentEnum
                .values()
                .find {
                    it.name == ContextUtils.getCurrentEnvironment(this).uppercase()
                }?.ordinal
                ?: EnvironmentSwitcherManager
                    .EnvironmentEnum
                    .CUSTOM_CONFIG
                    .ordinal
        )

        validateButton.visibility = View.VISIBLE
        validateButton.setOnClickListener {
            // Picking CUSTOM_CONFIG only shows a toast and changes nothing; any other constant
            // goes to changeEnvironment by its name with a null third argument. A failure is only
            // logged at SEVERE when that level is enabled, so the user sees no message.
            if (spinner.selectedItem.toString() != "CUSTOM_CONFIG")
                disposable.add(
                    mainViewModel.changeEnvironment(this@MainActivity, spinner.selectedItem.toString(), null)
                        .subscribe(
                            { showRestartPopup() },
                            {
                                if (LOG.isLoggable(Level.SEVERE)) {
                                    val logData = Log.getLogData(3)
                                    LOG.logp(Level.SEVERE, logData.className, logData.toString(), it.toString(), null as Throwable?)
                                }
                            }
                        )
                )
            else Toast.makeText(
                this@MainActivity,
                R.string.add_new_environment_toast_msg, Toast.LENGTH_SHORT
            ).show()
        }

        addNewEnvButton.visibility = View.VISIBLE
        addNewEnvButton.setOnClickListener {
            displayAddNewEnvironmentDialog()
        }
    }

    /**
     * Puts function behind a numeric password field: blank input shows the enter_valid_code error,
     * input that differs from the view model's code shows invalid_code, and only an exact string
     * match runs function and then dismisses the dialog.
     */
    private fun displayParametersAccessCodeDialog(function: () -> Unit) {
        val layout = layoutInflater.inflate(R.layout.parameters_code_dialog, null)
        val inputLayout = layout.findViewById<TextInputLayout>(R.id.parameters_code_input_layout)
        val editText = layout.findViewById<TextInputEditText>(R.id.parameters_code_input)
        editText.inputType = InputType.TYPE_CLASS_NUMBER or
                InputType.TYPE_NUMBER_VARIATION_PASSWORD


        val builder = AlertDialog.Builder(this)
        builder.setView(layout)
        // The null listener only creates the button, and its real handler is attached in the show
        // listener. A handler set on the button after show replaces the dialog's default
        // dismiss-on-click, which keeps the dialog open after a wrong code.
        builder.setPositiveButton(R.string.parameters_code_ok_button, null)
        builder.setNegativeButton(R.string.parameters_code_cancel_button) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }

        val dialog = builder.create()
        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                code = supportViewModel.getCode()
                if (editText.text.toString().isNotBlank()) {
                    if (editText.text.toString() == code) {
                        function()
                        dialog.dismiss()
                    } else {
                        inputLayout.error = getString(R.string.invalid_code)
                    }
                } else {
                    inputLayout.error = getString(R.string.enter_valid_code)
                }
            }
        }

        dialog.show()
    }

    /**
     * Checks the name first and the content second, and stops at the first failure with an error
     * icon and a toast, so bad content is reported only once the name is filled. The neutral
     * button keeps the default click handling, so choosing a file also closes this dialog.
     */
    private fun displayAddNewEnvironmentDialog() {
        val layout = layoutInflater.inflate(R.layout.add_new_config_layout, null)
        val nameEdit = layout.findViewById<AppCompatEditText>(R.id.new_env_name)
        val contentEdit = layout.findViewById<AppCompatEditText>(R.id.new_config_txt)
        val nameErr = layout.findViewById<AppCompatImageView>(R.id.icon_error_name)
        val contentErr = layout.findViewById<AppCompatImageView>(R.id.icon_error_content)

        val builder = AlertDialog.Builder(this)
        builder.setView(layout)
        builder.setPositiveButton(R.string.add_new_env_dialog_validate_button, null)
        builder.setNeutralButton(R.string.add_new_env_dialog_select_file_button) { _, _ ->
            openFileChooser()
        }

        val dialog = builder.create()
        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                if (nameEdit.text.toString().isEmpty() || nameEdit.text.toString().isBlank()) {
                    nameErr.visibility = View.VISIBLE
                    Toast.makeText(
                        this,
                        R.string.add_new_valid_config_name_toast_msg, Toast.LENGTH_SHORT
                    ).show()
                } else {
                    nameErr.visibility = View.GONE
                    // The content must be non-blank and accepted by JsonUtils.isValidJson as a
                    // ConfigurationServices; the isEmpty tests add nothing that isBlank does not
                    // already catch.
                    if (contentEdit.text.toString().isEmpty() ||
                        contentEdit.text.toString().isBlank() ||
                        !JsonUtils.isValidJson(contentEdit.text.toString(), ConfigurationServices::class.java)
                    ) {
                        contentErr.visibility = View.VISIBLE
                        Toast.makeText(
                            this,
                            R.string.add_new_valid_config_toast_msg, Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        contentErr.visibility = View.GONE
                        // Here the typed JSON goes as the second argument and the name as the
                        // third, while the spinner path sends a constant name and null.
                        disposable.add(
                            mainViewModel.changeEnvironment(this, contentEdit.text.toString(), nameEdit.text.toString())
                                .subscribe(
                                    { showRestartPopup() },
                                    {
                                        if (LOG.isLoggable(Level.SEVERE)) {
                                            val logData = Log.getLogData(3)
                                            LOG.logp(Level.SEVERE, logData.className, logData.toString(), it.toString(), null as Throwable?)
                                        }
                                    }
                                )
                        )
                        // Dismisses right after subscribing, without waiting for the result, so a
                        // later failure is only logged after the dialog is gone.
                        dialog.dismiss()
                    }
                }
            }
        }
        dialog.show()
    }

    private fun openFileChooser() {
        // requestPermissionIfNotGranted emits booleans and the filter drops false, so a denied
        // permission ends the flow without any message.
        disposable.add(
            requestPermissionIfNotGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .filter { it }
                .subscribe {
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                    intent.type = "*/*"
                    // The action set last is the one the intent carries, so the chooser receives
                    // ACTION_GET_CONTENT for any MIME type.
                    intent.action = Intent.ACTION_GET_CONTENT

                    resultLauncher.launch(
                        Intent.createChooser(
                            intent, "Upload file"
                        )
                    )
                }
        )
    }

    /**
     * Registered as a property initializer because registerForActivityResult must be called before
     * the activity reaches STARTED. A result with no data, such as a cancelled pick, shows the
     * error toast; otherwise the picked URI, as a string, is passed as the second argument with a
     * null name.
     */
    private val resultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            result.data?.dataString?.let {
                disposable.add(
                    mainViewModel.changeEnvironment(this, it, null)
                        .subscribe(
                            { showRestartPopup() },
                            {
                                if (LOG.isLoggable(Level.SEVERE)) {
                                    val logData = Log.getLogData(3)
                                    LOG.logp(Level.SEVERE, logData.className, logData.toString(), it.toString(), null as Throwable?)
                                }
                            }
                        )
                )
            } ?: run {
                Toast.makeText(
                    this,
                    R.string.file_piker_toast_error_msg, Toast.LENGTH_SHORT
                ).show()
            }
        }


    /**
     * Shown after each successful change from any of the three paths; its single button restarts
     * the app, and cancelling the popup leaves the running process as it is.
     */
    private fun showRestartPopup() {
        AlertDialog.Builder(this)
            .setMessage(R.string.restart_app_popup_msg)
            .setPositiveButton(R.string.restart_app_popup_button) { _, _ ->
                restartApplication()
            }
            .show()
    }

    /**
     * Starts a new task rooted at the app's launch activity, finishes this activity, then ends the
     * process with exit(0), so the relaunched activity runs in a new process and nothing held in
     * memory by the old one carries over.
     */
    private fun restartApplication() {
        val context = this
        val packageManager: PackageManager = context.packageManager
        val intent: Intent? = packageManager.getLaunchIntentForPackage(context.packageName)
        // These flags only serve to read the component, because makeRestartActivityTask builds its
        // own intent with the new-task and clear-task flags.
        val componentName: ComponentName? = intent?.let {
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK).component
        }
        // Create restart intent
        val restartIntent: Intent = Intent.makeRestartActivityTask(componentName)

        // Start the app with the restart intent
        context.startActivity(restartIntent)

        // Finish the activity
        context.finish()

        // Terminate the current process
        Runtime.getRuntime().exit(0)
    }

    override fun onStart() {
        super.onStart()
        // Each call to onStart adds another subscription to the shared disposable, which is
        // cleared only in onDestroy.
        subscribeToUiEvents()
    }

    private fun subscribeToUiEvents() {
        disposable.add(
            uiReportingListObservable
                .compose(applySchedulers())
                .subscribe(
                    {
                        // Drops the views held in the recycled pool before the adapter gets the
                        // new list, so no pooled row view from the previous list is reused.
                        recycler.recycledViewPool.clear()
                        reportingAdapter.updateData(it)
                    },
                    {
                        // Errors are logged only at FINE, and the stream ends on error, so the
                        // list stops updating after the first one.
                        if (LOG.isLoggable(Level.FINE)) {
                            val logData = Log.getLogData(3)
                            LOG.logp(Level.FINE, logData.className, logData.toString(), "Error while getting event: $it", null as Throwable?)
                        }
                    }
                )
        )
    }


    /**
     * Releases the receiver, the view bindings, every Rx subscription and the migration helper, in
     * that order. Disposing also drops pending environment-change callbacks, so no restart popup
     * is built for a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
        unbinder?.unbind()
        unbinder = null
        disposable.dispose()
        deviceManagerMigrationHelper.cleanUp()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_support -> {
                // The support screen and the environment choice open only after the access code
                // dialog accepts the code.
                displayParametersAccessCodeDialog(
                    function = {
                        setSwitchEnvironmentUI()
                        startActivity(Intent(this, SupportActivity::class.java))
                    }
                )
                // Returning true marks the menu event as handled, even though the code dialog is
                // still open.
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }
}
