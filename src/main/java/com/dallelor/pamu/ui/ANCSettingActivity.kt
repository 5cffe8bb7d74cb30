/*
 * Screen for reading and changing a headset's ANC mode, ANC loop mode, four gain values,
 * feed-forward and feedback mute, and config and firmware versions over GAIA. Every spinner,
 * switch and button ends in managerAncEvent with a numeric code, which sends a request through
 * ANCGaiaManager only while the bound service is connected and GAIA-ready. Incoming GAIA packets
 * from the service go to the manager, which holds this activity as its listener; the overridden
 * callbacks below update views and show toasts. mGaiaManager is created in onServiceConnected, so
 * any event before that sends nothing. isCodeSet stops a loop value read from the device from
 * being sent straight back.
 */
package com.dallelor.pamu.ui

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.AppCompatSpinner

import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.dallelor.eqlibrary.qcgaialibrary.packets.GaiaPacket
import com.dallelor.pamu.MainActivity
import com.dallelor.pamu.R
import com.dallelor.pamu.bluetooth.ANCGaiaManager
import com.dallelor.pamu.bluetooth.BluetoothService
import com.dallelor.pamu.utils.DigitalTrans
import com.dallelor.pamu.utils.e
import com.dallelor.pamu.utils.showToastShort

class ANCSettingActivity : ServiceActivity(), AdapterView.OnItemSelectedListener, TextWatcher, View.OnClickListener,
    ANCGaiaManager.MainGaiaManagerListener {

    /**
     * Device byte for the ANC mode that onItemSelected picks (0xFF, 0x00 or 0x01), sent by event
     * 3.
     */
    private var currentMode: Int = 0
    /**
     * Loop spinner position, sent unchanged as the loop byte by event 10.
     */
    private  var currentLoop: Int = 0
    private lateinit var context: Context
    /**
     * Null until onServiceConnected, so every ?. call on it before then does nothing.
     */
    private var mGaiaManager: ANCGaiaManager? = null
    /**
     * Last state of the feed-forward mute switch, read by event 8.
     */
    private var FFSwhich: Boolean = false
    /**
     * Last state of the feedback mute switch, read by event 9.
     */
    private var FBSwhich: Boolean = false
    /**
     * One-shot flag set by getANCLoop so the next loop spinner callback is swallowed and cleared
     * instead of sending event 10.
     */
    private var isCodeSet: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_a_n_c_setting)
        context = this
        initEvent()
    }


    private fun initEvent() {
        val spinner: AppCompatSpinner = findViewById(R.id.spinner)
        spinner.setSelection(0, true)

        spinner.onItemSelectedListener = this


        val spinner1: AppCompatSpinner = findViewById(R.id.anc_loop_spinner)
        spinner1.setSelection(0, true)

        spinner1.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Skip a selection caused by getANCLoop, and reset the flag so that later user
                // picks are sent.
                if(isCodeSet){
                    isCodeSet = false
                    return
                }
                currentLoop = position
                // Sends the chosen position as the loop value.
                managerAncEvent(10)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

        val leftAEdit: TextInputEditText = findViewById(R.id.left_a_edit)
        // All four gain fields share this activity as TextWatcher, so onTextChanged cannot tell
        // which field changed; checkValid uses focus to decide.
        leftAEdit.addTextChangedListener(this)

        val leftBEdit: TextInputEditText = findViewById(R.id.left_b_edit)
        leftBEdit.addTextChangedListener(this)

        val rightAEdit: TextInputEditText = findViewById(R.id.right_a_edit)
        rightAEdit.addTextChangedListener(this)

        val rightBEdit: TextInputEditText = findViewById(R.id.right_b_edit)
        rightBEdit.addTextChangedListener(this)


        val getANCXH: TextView = findViewById(R.id.get_anc_xh)
        val completed: TextView = findViewById(R.id.completed)
        val getMode: TextView = findViewById(R.id.get_mode)
        val getGain: TextView = findViewById(R.id.get_gain)
        val writeGain: TextView = findViewById(R.id.write_gain)
        val getCV: TextView = findViewById(R.id.get_cv)
        val getFV: TextView = findViewById(R.id.get_fv)
        val FFS: Switch = findViewById(R.id.ff_mute)
        val FBS: Switch = findViewById(R.id.fb_mute)

        completed.setOnClickListener(this)
        getMode.setOnClickListener(this)
        getGain.setOnClickListener(this)
        writeGain.setOnClickListener(this)
        getCV.setOnClickListener(this)
        getFV.setOnClickListener(this)
        getANCXH.setOnClickListener(this)

        FFS.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                FFSwhich = isChecked
                // Event 8 sends 0xFF when checked and 0x00 when not. Unchecking in code (see
                // writeANCGainValue) also lands here.
                managerAncEvent(8)
            }

        })

        FBS.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener{
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                FBSwhich = isChecked
                managerAncEvent(9)
            }

        })
    }

    override fun onResume() {
        super.onResume()

        getGAIAFeatures()
    }


    override fun onServiceConnected() {
        // The manager is given this activity as listener and a transport flag of 1 when the
        // inherited transport is 1, else 0.
        mGaiaManager = ANCGaiaManager(this, if(transport==1) 1 else 0)

        getGAIAFeatures()
    }

    override fun onServiceDisconnected() {

    }

    override fun handleMessageFromService(msg: Message) {
        when (msg.what) {
            // GAIA ready
            BluetoothService.MESSAGE_GAIA_READY -> {
                getGAIAFeatures()
                e("GAIA_READY", "Handle a message from BLE service: " + "GAIA_READY")
            }
            // received GAIA data
            BluetoothService.MESSAGE_GAIA_PACKET -> {
                // The raw packet is passed to the manager, which parses it and calls the matching
                // callback below.
                val command = msg.obj as ByteArray
                mGaiaManager?.onReceiveGAIAPacket(command)
            }
            // bond state
            BluetoothService.MESSAGE_DEVICE_BOND_STATE_HAS_CHANGED -> {
                when (msg.obj as Int) {
                    BluetoothDevice.BOND_BONDING -> displayLongToast("Device is BONDING")
                    BluetoothDevice.BOND_BONDED -> displayLongToast("Device is BONDED")
                    else -> displayLongToast("Device is BOND NONE")
                }
            }
            // connection state
            BluetoothService.MESSAGE_CONNECTION_STATE_HAS_CHANGED -> {
                when (msg.obj as Int) {
                    BluetoothProfile.STATE_DISCONNECTED -> displayLongToast("Device is DISCONNECTED")
                    BluetoothProfile.STATE_CONNECTED -> displayLongToast("Device is CONNECTED")
                    BluetoothProfile.STATE_CONNECTING -> displayLongToast("Device is CONNECTING")
                    BluetoothProfile.STATE_DISCONNECTING -> displayLongToast("Device is DISCONNECTING")
                    else -> displayLongToast("Device is UNKNOWN")
                }

                // On disconnect MainActivity is started; this activity is not finished here.
                if (msg.obj as Int == BluetoothProfile.STATE_DISCONNECTED) {
                    startActivity(Intent(this,MainActivity::class.java))
                }
            }
        }
    }

    override fun onClick(v: View?) {
        // Each button is matched by identity against its view; the number passed picks the request
        // in managerAncEvent.
        if(v==findViewById<TextView>(R.id.completed)){
            // Event 4 is sent only when all four gain fields pass checkValue; otherwise nothing is
            // sent.
            if (checkValue())
                managerAncEvent(4)

        }else if(v==findViewById<TextView>(R.id.get_mode)){
            managerAncEvent(1)
        }else if(v==findViewById<TextView>(R.id.get_gain)){
            managerAncEvent(2)
        }else if(v==findViewById<TextView>(R.id.write_gain)){
            // Like 4, sending 5 waits until all four fields hold 0..255.
            if (checkValue())
                managerAncEvent(5)
        }else if(v==findViewById<TextView>(R.id.get_cv)){
            managerAncEvent(6)
        }else if(v==findViewById<TextView>(R.id.get_fv)){
            managerAncEvent(7)
        }else if(v==findViewById<TextView>(R.id.get_anc_xh)){
            managerAncEvent(11)
        }
    }

    override fun getConfigVersion(data: ByteArray?) {
        try {
            // Reply byte 0 is skipped; bytes 1..4 are the left part and 5..8 the right. A reply
            // shorter than 9 bytes makes copyOfRange throw, and the exception text is shown as a
            // toast.
            val l = data?.copyOfRange(1, 5)
            val r = data?.copyOfRange(5, 9)
            val l1 = DigitalTrans.bytetoString(l)
            val r1 = DigitalTrans.bytetoString(r)
            val txt: TextView = findViewById(R.id.cv_txt)
            txt.text = "左: $l1 右：$r1"
            showToastShort(context,"获取ConfigVersion成功")
        }catch (e: Exception){
            showToastShort(context,e.toString())
        }
    }

    override fun getFirmwareVersion(data: ByteArray?) {
        try {
            val l = data?.copyOfRange(1, 5)
            val r = data?.copyOfRange(5, 9)

            val ls3 = l?.get(3)
            val ls2 = l?.get(2)
            val ls1 = l?.get(1)
            val ls0 = l?.get(0)

            val rs3 = r?.get(3)
            val rs2 = r?.get(2)
            val rs1 = r?.get(1)
            val rs0 = r?.get(0)

            val txt: TextView = findViewById(R.id.fv_txt)
            txt.text = "左: $ls3.$ls2.$ls1.$ls0 右：$rs3.$rs2.$rs1.$rs0"
        }catch (e: Exception){
            showToastShort(context,e.toString())
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        e("spinner", "onNothingSelected")
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        when (position) {
            // Position 0 maps to 0xFF, 1 to 0x00 and every later position to 0x01; 0xFF becomes
            // byte -1 when sent.
            0 -> currentMode = 0xFF
            1 -> currentMode = 0x00
            else -> currentMode = 0x01
        }
        // Each selection, including one made in code by onGetANCModel, sends the mode as event 3.
        managerAncEvent(3)

    }

    override fun sendGAIAPacket(packet: ByteArray?): Boolean {
        // Returns false when there is no bound service, so the manager's send fails instead of
        // throwing.
        return if (mService != null) mService.sendGAIAPacket(packet) else false
    }

    override fun connectFailed() {

    }

    override fun onGetKeyboardSet(data: ByteArray?) {

    }

    override fun onChargerConnected(isConnected: Boolean) {

    }

    override fun onGetANCModel(data: ByteArray?) {
        try {
            if (data != null) {

                showToastShort(context, "获取ANC模式成功")

                // intToHex masks to 8 bits before formatting, so byte -1 gives "ff", upper-cased
                // to "FF".
                val value: String =
                    intToHex(data[1].toInt()).uppercase()
                var spinnerId = 0
                // The reply byte is turned into an upper-case hex string. Device values 0x01, 0x00
                // and 0xFF map to spinner positions 2, 1 and 0, the reverse of onItemSelected. Any
                // other value leaves position 0.
                when (value) {
                    "1" -> spinnerId = 2
                    "0" -> spinnerId = 1
                    "FF" -> spinnerId = 0
                }

                val spinner: AppCompatSpinner = findViewById(R.id.spinner)
                // A change of position here fires onItemSelected, which sends the mapped mode back
                // to the device as event 3.
                spinner.setSelection(spinnerId)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun setMuteFF(data: ByteArray?) {
        showToastShort(context, "设置成功")
    }
    override fun setMuteFB(data: ByteArray?) {
        showToastShort(context, "设置成功")
    }
    override fun setANCModel(data: ByteArray?) {
        showToastShort(context, "设置ANC模式成功")
    }

    override fun setANCLoop(packet: GaiaPacket) {
        // Status 0 means success. Any other status re-reads the loop (event 11) so the spinner
        // goes back to the device's value, then asks the user to connect both earbuds.
        if(packet.getStatus()==0){
            showToastShort(context, "设置ANC 循环模式成功")
        }else{
            managerAncEvent(11)
            showToastShort(context, "设置ANC 循环模式失败，请连接双耳")
        }
    }

    override fun getANCLoop(data: ByteArray) {
        // Byte 1 of the reply is used directly as the spinner position.
        val loop = data[1]
        val spinner: AppCompatSpinner = findViewById(R.id.anc_loop_spinner)
        // the selection change below fires the listener; skip sending it back to the device
        if(spinner.selectedItemId!=loop.toLong()){
            isCodeSet = true
        }
        findViewById<AppCompatSpinner>(R.id.anc_loop_spinner).setSelection(loop.toInt())
        showToastShort(context,"获取ANC 循环模式成功")
    }

    /**
     * After a gain write both mute switches are unchecked. Each uncheck fires its switch listener,
     * which sends a 0x00 mute packet for that path.
     */
    override fun writeANCGainValue(data: ByteArray?) {
        showToastShort(context, "写入ANC GAIN成功")
        val ffs: Switch = findViewById(R.id.ff_mute)
        if(ffs.isChecked){
            findViewById<Switch>(R.id.ff_mute).isChecked = false
        }
        val fbs: Switch = findViewById(R.id.fb_mute)
        if(fbs.isChecked){
            findViewById<Switch>(R.id.fb_mute).isChecked = false
        }
    }

    override fun setANCGainValue(data: ByteArray?) {
        showToastShort(context, "设置ANC GAIN成功")
    }

    /**
     * Bytes 1..4 fill left A, left B, right A and right B as unsigned values; each setText
     * triggers onTextChanged and so checkValid. A reply shorter than 5 bytes throws and is only
     * logged.
     */
    override fun onGetANCGainValue(data: ByteArray?) {
        try {
            if (data != null) {
                showToastShort(context, "获取ANC GAIN成功")

                e("获取ANC GAIN", DigitalTrans.bytesToHexString(data))

                findViewById<TextInputEditText>(R.id.left_a_edit).setText(intToString(data[1]))

                findViewById<TextInputEditText>(R.id.left_b_edit).setText(intToString(data[2]))

                findViewById<TextInputEditText>(R.id.right_a_edit).setText(intToString(data[3]))

                findViewById<TextInputEditText>(R.id.right_b_edit).setText(intToString(data[4]))


            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun getTemp(data: ByteArray?) {

    }

    /**
     * Masks to unsigned, so byte -56 becomes "200".
     */
    private fun intToString(i: Byte): String {
        return (i.toInt() and 0xFF).toString()
    }

    private fun intToHex(i: Int): String {
        return  Integer.toHexString(i and 0xFF)
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        checkValid(s.toString())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
    }

    /**
     * Empty text counts as 0; any other non-number makes toInt throw, which getInputNum catches.
     */
    private fun getAlgorismValue(edit: EditText): Int {
        var data = edit.text.toString()
        if (data.isEmpty()) data = "0"
        return data.toInt()
    }

    /**
     * Stops at the first field that fails, so at most one toast is shown.
     */
    private fun checkValue(): Boolean {
        if (!checkInputValid(findViewById(R.id.left_a_edit))) return false
        if (!checkInputValid(findViewById(R.id.left_b_edit))) return false
        if (!checkInputValid(findViewById(R.id.right_a_edit))) return false
        if (!checkInputValid(findViewById(R.id.right_b_edit))) return false
        return true
    }

    /**
     * Empty counts as 0 and passes. Text that is not an integer returns false with no toast; a
     * number outside 0..255 returns false with a toast.
     */
    private fun checkInputValid(edit: EditText): Boolean {
        return try {
            var data = edit.text.toString()
            if (data.isEmpty()) data = "0"
            val value = data.toInt()
            if (value in 0..255) true else {
                showToastShort(context, "请输入有效值")
                false
            }

        } catch (e: Exception) {
            false
        }
    }

    /**
     * Item id 0 is the first mode position, which onItemSelected maps to 0xFF.
     */
    private fun ancModeIsOn(): Boolean {
        val spinner: AppCompatSpinner = findViewById(R.id.spinner)
        if (spinner.selectedItemId == 0L) {
            showToastShort(context, "请先打开ANC模式")
            return false
        }
        return true
    }

    /**
     * Picks the layout of whichever gain field has focus and falls back to left A when none does,
     * e.g. when onGetANCGainValue sets text while no field is focused.
     */
    private fun getFocusView(): TextInputLayout {
        return when {
            findViewById<TextInputEditText>(R.id.left_a_edit).hasFocus() -> {
                 findViewById(R.id.left_a_layout)
            }
            findViewById<TextInputEditText>(R.id.left_b_edit).hasFocus() -> {
                 findViewById(R.id.left_b_layout)
            }
            findViewById<TextInputEditText>(R.id.right_a_edit).hasFocus() -> {
                 findViewById(R.id.right_a_layout)
            }
            findViewById<TextInputEditText>(R.id.right_b_edit).hasFocus() -> {
                 findViewById(R.id.right_b_layout)
            }
            else -> {
                 findViewById(R.id.left_a_layout)
            }
        }
    }

    /**
     * Empty text returns early and leaves any earlier error shown; non-numeric text throws and is
     * only logged. For example "300" turns on the error for the focused field and "120" clears it.
     */
    private fun checkValid(s: String) {
        try {
            if(s.isEmpty()) return
            val value = s.toInt()
            val focus = getFocusView()
            if (value in 0..255) {
                focus.isErrorEnabled = false
            } else {
                focus.isErrorEnabled = true
                focus.error = "值:0-255"
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns four bytes in the order left A, left B, right A, right B, or null when a field is
     * not an integer.
     */
    private fun getInputNum(): ByteArray? {
        try {
            val l1 = getAlgorismValue(findViewById<TextInputEditText>(R.id.left_a_edit))
            val l2 = getAlgorismValue(findViewById<TextInputEditText>(R.id.left_b_edit))
            val r1 = getAlgorismValue(findViewById<TextInputEditText>(R.id.right_a_edit))
            val r2 = getAlgorismValue(findViewById<TextInputEditText>(R.id.right_b_edit))


            // toByte keeps the low 8 bits, so 200 is sent as -56 (0xC8). Both buttons that send
            // the values range-check them first.
            val byteArray = byteArrayOf(l1.toByte(),l2.toByte(),r1.toByte(),r2.toByte())
            e("设置ANC GAIN", "la:$l1 lb:$l2 ra:$r1 rb:$r2")
            return byteArray
        } catch (e: Exception) {
            showToastShort(this, "请输入有效值")
        }
        return null
    }


    private fun managerAncEvent(information: Int) {
        // All three conditions must hold; otherwise the event is dropped without feedback.
        if (mService != null && mService.connectionState == BluetoothProfile.STATE_CONNECTED && mService.isGaiaReady) {
            when (information) {
                1 -> { //获取ANC 模式
                    mGaiaManager?.getANCInformation(ANCGaiaManager.Information.GET_ANC_MODEL)
                }
                2 -> { //获取ANC 语气 GAIN值
                    mGaiaManager?.getANCInformation(ANCGaiaManager.Information.GET_ANC_GAIN)
                }
                3 -> { //设置ANC 模式
                    mGaiaManager?.setANCInformation(ANCGaiaManager.Information.SET_ANC_MODEL, byteArrayOf(currentMode.toByte()))
                }
                4 -> { //写入ANC 语音
                    val byteArray = getInputNum()
                    // A null array means a field was not an integer; the toast was already shown
                    // by getInputNum.
                    if (byteArray!=null)
                        mGaiaManager?.setANCInformation(ANCGaiaManager.Information.SET_ANC_GAIN, byteArray)
                    else
                        return
                }
                5 -> {// 设置ANC GAIN
                    val byteArray = getInputNum()
                    if (byteArray!=null)
                        // Same bytes as event 4, sent under WRITE_ANC_GAIN instead of
                        // SET_ANC_GAIN.
                        mGaiaManager?.setANCInformation(ANCGaiaManager.Information.WRITE_ANC_GAIN, byteArray)
                    else
                        return
                }
                6 -> { //获取ConfigVersion
                    mGaiaManager?.getVersion(ANCGaiaManager.Information.CONFIG_VERSION)
                }
                7 -> { //获取FirmwareVersion
                    mGaiaManager?.getVersion(ANCGaiaManager.Information.FIRMWARE_VERSION)
                }

                8 -> {//静音 前馈
                    val byteArray = ByteArray(1)
                    // 0xFF mutes when the switch is on, 0x00 otherwise; event 9 does the same for
                    // the feedback path.
                    if(FFSwhich) byteArray[0]=0xFF.toByte() else byteArray[0]=0x00.toByte()
                    mGaiaManager?.setMute(ANCGaiaManager.Information.MUTE_FF,byteArray)
                }
                9 -> {//静音 反馈
                    val byteArray = ByteArray(1)
                    if(FBSwhich) byteArray[0]=0xFF.toByte() else byteArray[0]=0x00.toByte()
                    mGaiaManager?.setMute(ANCGaiaManager.Information.MUTE_FB,byteArray)

                }
                10 -> {//循环模式
                    mGaiaManager?.ancLoopHandler(ANCGaiaManager.Information.SET_ANC_LOOP, byteArrayOf(currentLoop.toByte()))
                }
                11 -> {//获取循环模式
                    // The read request carries no data.
                    mGaiaManager?.ancLoopHandler(ANCGaiaManager.Information.GET_ANC_LOOP, null)
                }
            }
        }
    }

    private fun getGAIAFeatures() {
    }


}
