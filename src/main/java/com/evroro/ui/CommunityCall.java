/*
 * Keypad clicks fill a slot-based dial number of up to six fields tagged 栋, 号, 之, 楼, 之, 室, and the
 * call button turns it into an H-prefixed digit string passed to InCallScreen. The layout, meaning
 * which fields are shown and how many digits each takes, comes from a built-in demo list in bind
 * or from TcpProcessAcceptedData through getSplits once the registered receiver gets a true
 * result. EditControl owns the shown text: each empty slot is "_ ", and each 之 field closes with a
 * double space that also splits the text into three groups. On a call, setFullNumber fills hidden
 * fields with 0 to reach the full layout, getCurrentNumber zero-pads each field to its
 * DecimalFormat pattern, and the typed text comes back for display.
 */
package com.evroro.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evroro.R;
import com.evroro.RegisterActivity;
import com.evroro.network.TcpProcessAcceptedData;
import com.obbefen.soho.ipphone.InCallScreen;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * A screen section whose keypad edits the text held by mControl; every click ends by copying that
 * text into showCommunityNumber. isConnect and mControl must both be set before the digit, star,
 * pound or call keys do anything but show a toast. Only bind in demo mode or the receiver sets
 * them.
 */
public class CommunityCall extends SubContent implements View.OnClickListener {
    private static final String TAG = "CommunityCall";
    private BroadcastReceiver broadcastReceiver;
    ArrayList<clear> clearArrayList = new ArrayList<clear>();
    int temp = 0;
    /**
     * Starts false, so every keypad and call click only shows the fetch-failed tip until bind runs
     * in demo mode or a broadcast reports a true result. A later false result sets it back to
     * false.
     */
    private boolean isConnect = false;
    /**
     * Null until a layout is known. The receiver replaces it with a fresh EditControl on each true
     * result, which drops whatever was typed.
     */
    EditControl mControl = null;
    /**
     * Display only: showNumber overwrites it from mControl after every click, and the call reads
     * mControl, so text typed straight into the box is neither kept nor dialed.
     */
    EditText showCommunityNumber;
    Button makeCall;
    /**
     * Expects mView to hold the number box, the call button and all twelve keypad keys;
     * findViewById returns null for a missing id, and the listener calls on it then throw.
     */
    public CommunityCall(Context context, View mView) {
        super(context, mView);
        showCommunityNumber = (EditText) mView.findViewById(R.id.et_community_call_number);
        makeCall = (Button) mView.findViewById(R.id.btn_call);
        makeCall.setOnClickListener(this);
        setupDialpad(mView);        
    }

    @Override
    public void bind() {
        if (RegisterActivity.isdemo == true) {
            isConnect = true;
            // Demo layout: 栋, 楼 and the second 之 keep the default isInclude of false, so
            // getBaseFormat draws "_ _ _ _ _ 号之_ _ _   _ _ _ 室", which is eleven slots in three
            // groups.
            ArrayList<format> splits = new ArrayList<format>();
            format f = new format();
            f.blanks = 3;
            f.tag = "栋";
            f.format = "000";
            splits.add(f);
            f = new format();
            f.blanks = 5;
            f.tag = "号";
            f.isInclude = true;
            f.format = "00000";
            splits.add(f);
            f = new format();
            f.blanks = 3;
            f.tag = "之";
            f.isInclude = true;
            f.format = "000";
            splits.add(f);
            f = new format();
            f.blanks = 3;
            f.tag = "楼";
            f.format = "000";
            splits.add(f);
            f = new format();
            f.blanks = 3;
            f.tag = "之";
            f.format = "000";
            splits.add(f);
            f = new format();
            f.blanks = 3;
            f.tag = "室";
            f.isInclude = true;
            f.format = "000";
            splits.add(f);
            mControl = new EditControl(splits);
            showNumber();
        } else {
            TcpSendData.sendQueryDialPlanCmd();
        }

    }

    /**
     * Routes all twelve keys to onClick. The dial text is built only there, never read back from
     * the EditText.
     */
    private void setupDialpad(View mView) {
        mView.findViewById(R.id.one).setOnClickListener(this);
        mView.findViewById(R.id.two).setOnClickListener(this);
        mView.findViewById(R.id.three).setOnClickListener(this);
        mView.findViewById(R.id.four).setOnClickListener(this);
        mView.findViewById(R.id.five).setOnClickListener(this);
        mView.findViewById(R.id.six).setOnClickListener(this);
        mView.findViewById(R.id.seven).setOnClickListener(this);
        mView.findViewById(R.id.eight).setOnClickListener(this);
        mView.findViewById(R.id.nine).setOnClickListener(this);
        mView.findViewById(R.id.star).setOnClickListener(this);
        mView.findViewById(R.id.zero).setOnClickListener(this);
        mView.findViewById(R.id.pound).setOnClickListener(this);
    }

    public void showToast(String msg) {
        Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Digit keys fill the first empty slot, star blanks every filled slot, pound fills the current
     * slot with X (later read as no digit), and the call button dials. Each key checks isConnect
     * first and then mControl, so a key pressed before a layout arrives only shows a tip.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_call:
            if (isConnect) {
                // A call needs every shown slot filled by a digit or an X. Any "_ " still present
                // means a field is unfinished, and the call is refused with the empty-content tip.
                if (mControl.getShowNumber().contains("_ ") || mControl == null) {
                    showToast(mContext.getString(R.string.community_call_null_content_tip));
                } else {
                    // setFullNumber must run first. It rewrites showNumber in place into the full
                    // three-group layout, with every hidden field padded to 0, and
                    // getCurrentNumber parses that layout. The typed text is put back after.
                    String typed = mControl.showNumber;
                    mControl.setFullNumber();
                    System.out.println("*************Communitycall:*******************" + "setFullNumber number is "+mControl.showNumber);
                    // Trace for the demo layout typed as 12345号之678  901室: setFullNumber gives
                    // 0栋12345号之678  0楼之0  901室, and getCurrentNumber returns
                    // H00012345678000000901.
                    Intent i = new Intent(mContext, InCallScreen.class).putExtra(
                            InCallScreen.CALL_TYPE, InCallScreen.OUTGOINGCALL).putExtra(
                            InCallScreen.NUMBER,mControl.getCurrentNumber());
                    mControl.showNumber = typed;
                    mContext.startActivity(i);
                }
            } else {
                showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
            }
            break;
        // Each digit key below uses the same guard. With no connection or no layout, it shows the
        // fetch-failed tip; otherwise the digit replaces the first "_ " slot. Once no slot is
        // left, the digit is dropped.
        case R.id.one:

            if (isConnect) {
                if (mControl == null)
                    showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
                else
                    mControl.setNumber("1");
            } else
                showToast(mContext.getString(R.string.community_call_get_content_fail_tip));

            break;
        case R.id.two:
            if (isConnect) {
                if (mControl == null)
                    showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
                else
                    mControl.setNumber("2");
            } else
                showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
            break;
        case R.id.three:
            if (isConnect) {
                if (mControl == null)
                    showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
                else
                    mControl.setNumber("3");
            } else
                showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
            break;

        case R.id.four:
            if (isConnect) {
                if (mControl == null)
                    showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
                else
                    mControl.setNumber("4");
            } else
                showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
            break;

        case R.id.five:
            if (isConnect) {
                if (mControl == null)
                    showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
                else
                    mControl.setNumber("5");
            } else
                showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
            break;

        case R.id.six:
            if (isConnect) {
                if (mControl == null)
                    showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
                else
                    mControl.setNumber("6");
            } else
                showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
            break;

        case R.id.seven:
            if (isConnect) {
                if (mControl == null)
                    showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
                else
                    mControl.setNumber("7");

            } else
                showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
            break;

        case R.id.eight:
            if (isConnect) {
                if (mControl == null)
                    showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
                else
                    mControl.setNumber("8");
            } else
                showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
            break;

        case R.id.nine:
            if (isConnect) {
                if (mControl == null)
                    showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
                else
                    mControl.setNumber("9");
            } else
                showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
            break;

        // Star resets the input: every digit and X becomes "_ " again, while tags and double
        // spaces stay.
        case R.id.star:
            if (isConnect) {
                if (mControl == null)
                    showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
                else
                    mControl.clearAllNumbers();
            } else
                showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
            break;
        case R.id.zero:
            if (isConnect) {
                if (mControl == null)
                    showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
                else
                    mControl.setNumber("0");
            } else
                showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
            break;

        // Pound writes X into the current slot, and splitShowNumber later strips every X. So 12
        // followed by three pounds in the five-slot 号 field reads as 12 and dials as 00012.
        case R.id.pound:
            if (isConnect) {
                if (mControl == null)
                    showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
                else
                    mControl.skipNumber();
            } else
                showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
            break;

        default:
            break;
        }
        // Runs after every click, including a call, after which the box still shows the typed
        // number.
        showNumber();
    }

    /**
     * Runs after every click and whenever a layout arrives. With no layout, it blanks the box and
     * shows the tip, so a click while mControl is null can show the tip twice, once from onClick
     * and once here.
     */
    private void showNumber() {
        if (mControl != null) {
            showCommunityNumber.setText(mControl.getShowNumber());
        } else {
            showCommunityNumber.setText("");
            showToast(mContext.getString(R.string.community_call_get_content_fail_tip));
        }
    }

    @Override
    public void registerReceiver() {
        broadcastReceiver = new receiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("28677");
        mContext.registerReceiver(broadcastReceiver, filter);
        super.registerReceiver();

    }

    @Override
    public void unregisterReceiver() {
        // Needs a prior registerReceiver call, since it passes the receiver object that call
        // stored.
        mContext.unregisterReceiver(broadcastReceiver);
        super.unregisterReceiver();
    }

    /**
     * 根据当前的小区类型（常用小区和个性码） 获取相应的栋，好，楼，室等
     * 
     * @return 各个相应字段的的blanks和tag
     */
    private ArrayList<format> getSplits() {
        // Builds the formats in the fixed order 栋, 号, 之, 楼, 之, 室, which EditControl, setFullNumber
        // and getCurrentNumber all index by position. A field whose IsNeed flag is 1 is shown,
        // with one slot per digit of its upper bound. Any other flag value hides it and gives it a
        // default width.
        ArrayList<format> splits = new ArrayList<format>();

        // Only type 1 yields fields; type 2 and any other type just log and return an empty list.
        if (TcpProcessAcceptedData.current_phone_num_type == 1) {
            Log.i(TAG, "phone_num_type_normal");
            format f = new format();
            if (TcpProcessAcceptedData.dial_plan_content_buildingnumIsneed == 1) {
                f.tag = "栋";
                int tempBlank = Integer.valueOf(TcpProcessAcceptedData.buildingnum_to);
                System.out.println("****shine*****CommunityCall:---->tempBlank=" + tempBlank);
                // The upper bound can arrive negative, and adding 256 lifts it: -56 becomes 200,
                // which gives 3 slots.
                if (tempBlank < 0) {
                    tempBlank += 256;
                }
                // The slot count is the number of decimal digits in the bound: 9 gives 1 slot, 30
                // gives 2 and 200 gives 3.
                f.blanks = String.valueOf(tempBlank).length();
                System.out.println("****shine*****CommunityCall:---->new tempBlank=" + tempBlank);
                f.start = TcpProcessAcceptedData.buildingnum_from;
                f.end = TcpProcessAcceptedData.buildingnum_to;
                f.isInclude = true;
                // The pattern, not blanks, sets the dialed width, so getCurrentNumber pads this
                // field to 3 digits even when only 1 or 2 slots are shown: 7 dials as 007.
                f.format = "000";

            } else {
                // A hidden field draws no slots, and setFullNumber puts 0 in its place, so it
                // dials as zeros of the pattern's width.
                f.blanks = 3;
                f.tag = "栋";
                f.isInclude = false;
                f.format = "000";

            }
            splits.add(f);
            // 获取栋和号的分割线
            f = new format();
            if (TcpProcessAcceptedData.dial_plan_content_housenumIsneed == 1) {
                f.tag = "号";
                int tempBlank = Integer.valueOf(TcpProcessAcceptedData.housenum_to);
                System.out.println("****shine*****CommunityCall:----> housenum_to tempBlank="
                        + tempBlank);
                // The house bound is lifted by 65536 instead: -1 becomes 65535 and gives 5 slots,
                // the same width as the five-digit pattern.
                if (tempBlank < 0) {
                    tempBlank += 65536;
                }
                f.blanks = String.valueOf(tempBlank).length();
                System.out.println("****shine*****CommunityCall:----> housenum_to new tempBlank="
                        + tempBlank);
                System.out.println("****shine*****CommunityCall:---->hao blanks="
                        + String.valueOf(TcpProcessAcceptedData.housenum_to));
                System.out.println("****shine*****CommunityCall:---->hao blanks length="
                        + String.valueOf(TcpProcessAcceptedData.housenum_to).length());
                f.start = TcpProcessAcceptedData.housenum_from;
                f.end = TcpProcessAcceptedData.housenum_to;
                f.isInclude = true;
                f.format = "00000";

            } else {
                f.blanks = 5;
                f.tag = "号";
                f.isInclude = false;
                f.format = "00000";
            }
            splits.add(f);

            // 获取号和好之的分割线
            f = new format();
            // First 之 field, at index 2. In the drawn text its slots come after the tag and end in
            // a double space, which closes the first group.
            if (TcpProcessAcceptedData.dial_plan_content_haozhiIsneed == 1) {
                f.tag = "之";

                int tempBlank = Integer.valueOf(TcpProcessAcceptedData.haozhi_to);
                if (tempBlank < 0) {
                    tempBlank += 256;
                }
                f.blanks = String.valueOf(tempBlank).length();
                f.start = TcpProcessAcceptedData.haozhi_from;
                f.end = TcpProcessAcceptedData.haozhi_to;
                f.isInclude = true;
                f.format = "000";
            } else {
                f.blanks = 3;
                f.tag = "之";
                f.isInclude = false;
                f.format = "000";

            }
            splits.add(f);
            // 获取好之和楼的分割线
            f = new format();
            if (TcpProcessAcceptedData.dial_plan_content_floornumIsneed == 1) {
                f.tag = "楼";

                int tempBlank = Integer.valueOf(TcpProcessAcceptedData.floornum_to);
                if (tempBlank < 0) {
                    tempBlank += 256;
                }
                f.blanks = String.valueOf(tempBlank).length();
                f.start = TcpProcessAcceptedData.floornum_from;
                f.end = TcpProcessAcceptedData.floornum_to;
                f.isInclude = true;
                f.format = "000";
            } else {
                f.blanks = 3;
                f.tag = "楼";
                f.isInclude = false;
                f.format = "000";

            }
            splits.add(f);

            // 获取楼和楼之的分割线
            f = new format();
            // Second 之 field, at index 4. It carries the same tag as index 2, so setFullNumber and
            // getCurrentNumber tell the two apart only by position and by the text around them.
            if (TcpProcessAcceptedData.dial_plan_content_louzhiIsneed == 1) {
                f.tag = "之";

                int tempBlank = Integer.valueOf(TcpProcessAcceptedData.louzhi_to);
                if (tempBlank < 0) {
                    tempBlank += 256;
                }
                f.blanks = String.valueOf(tempBlank).length();
                f.start = TcpProcessAcceptedData.louzhi_from;
                f.end = TcpProcessAcceptedData.louzhi_to;
                f.isInclude = true;
                f.format = "000";
            } else {
                f.blanks = 3;
                f.tag = "之";
                f.isInclude = false;
                f.format = "000";

            }
            splits.add(f);
            // 获取楼之和室的分割线
            f = new format();
            if (TcpProcessAcceptedData.dial_plan_content_roomnumIsneed == 1) {
                f.tag = "室";

                int tempBlank = Integer.valueOf(TcpProcessAcceptedData.roomnum_to);
                if (tempBlank < 0) {
                    tempBlank += 256;
                }
                f.blanks = String.valueOf(tempBlank).length();
                f.start = TcpProcessAcceptedData.roomnum_from;
                f.end = TcpProcessAcceptedData.roomnum_to;
                f.isInclude = true;
                f.format = "000";
            } else {
                f.blanks = 3;
                f.tag = "室";
                f.isInclude = false;
                f.format = "000";

            }
            splits.add(f);

        } else if (TcpProcessAcceptedData.current_phone_num_type == 2) {
            // An empty list still gives an EditControl with empty text, and the call button
            // accepts it because no "_ " is present. setFullNumber then lands in its catch, and
            // getCurrentNumber cannot read six formats, so it returns its all-zero fallback.
            Log.i(TAG, "phone_num_type_userDefine");

        } else {
            Log.i(TAG, "other type");

        }
        return splits;
    }

    /**
     * Owns the dial text for one layout. showNumber starts as the blank layout and is changed in
     * place by setNumber and the clear methods. setFullNumber rewrites it into the full form that
     * getCurrentNumber parses, and the caller restores the typed text afterwards.
     */
    private class EditControl {
        ArrayList<format> formats;
        boolean isEnglish;
        /**
         * Each empty slot is the two characters "_ " and each filled slot is one character, so the
         * string gets shorter as digits are typed.
         */
        String showNumber;

        public EditControl(ArrayList<format> formats) {
            showNumber = "";
            this.formats = formats;
            getBaseFormat();
        }

        /**
         * Draws only included formats. A plain field is its slots followed by its tag; a 之 field
         * is the tag, then its slots, then a double space, which is the separator splitShowNumber
         * cuts the three groups on.
         */
        private void getBaseFormat() {
            showNumber = "";
            for (int i = 0; i < formats.size(); i++) {
                if (formats.get(i).isInclude) {
                    int blanks = formats.get(i).blanks;
                    for (int j = 0; j < blanks; j++) {
                        if (!formats.get(i).tag.contains("之")) {
                            showNumber += "_ ";
                        }

                    }

                    // 截取是否隐藏之
                    if (formats.get(i).tag.contains("之")) {
                        showNumber += formats.get(i).tag;
                        // Only widths 1 to 3 have a pattern here, so a 之 field of any other width
                        // shows its tag with no slots and no double space.
                        if(formats.get(i).blanks == 1){
                            showNumber += "_   ";
                        }
                        if(formats.get(i).blanks == 2){
                            showNumber += "_ _   ";
                        }
                        if(formats.get(i).blanks == 3){
                            showNumber += "_ _ _   ";
                        }
                        
                    } else {
                        showNumber += formats.get(i).tag;
                    }

                    System.out
                            .println("***********Communitycall:**********" + "   test  ******************"
                                    + showNumber);
                }

            }

        }

        public String getShowNumber() {
            return showNumber;
        }
        public void clearAllNumbers(){
            // Works by regex replacement. The tags contain no digits or X, so only typed
            // characters revert: 12X_ _ 号 becomes _ _ _ _ _ 号.
            showNumber = showNumber.replaceAll("[0-9]", "_ ").replaceAll("X", "_ ");
        }
        /**
         * Acts only when the first empty slot lies after 栋 and before any 号, 楼 or 室, and something
         * was typed between 栋 and that slot. It then turns the last character before 栋 back into
         * "_ " and keeps everything from 栋 on.
         */
        public void clearOne() {
            // tempNum is the text before the first empty slot. With no empty slot left, indexOf
            // gives -1 and substring throws StringIndexOutOfBoundsException.
            int sepIndex = showNumber.indexOf("_ ");
            String tempNum = showNumber.substring(0, sepIndex);
            System.out.println("***********Communitycall:**********clearOneTest:--->tempNum=" + tempNum);
            if (!showNumber.contains("栋") && !showNumber.contains("号") && !showNumber.contains("楼")) {
                showNumber.contains("室");
            }
            if (tempNum.contains("栋") && !tempNum.contains("号") && !tempNum.contains("楼")
                    && !tempNum.contains("室")) {
                String[] temp = showNumber.split("栋");
                String[] tempNumItem = tempNum.split("栋");
                if (temp.length > 1 && tempNumItem.length > 1) {
                    tempNumItem[0] = tempNumItem[0].substring(0, tempNumItem[0].length() - 1) + "_ ";
                    showNumber = tempNumItem[0] + "栋" + temp[1].toString();

                    System.out.println("***********Communitycall:**********clearOneTest:--->showNumber="
                            + showNumber);

                }

            }
        }

        /**
         * Splits the text on runs of CJK characters, so adjacent tags such as 号之 count as one cut,
         * and pairs each piece with the format at the same index for its width and tag. It edits
         * the first piece that still has a slot, or the last piece when none has one, then
         * rebuilds the text as each piece followed by that format's tag.
         */
        public void clearNumber() {
            String[] units = showNumber.split("[\u4e00-\u9fa5]+");
            for (int i = 0; i < units.length; i++) {
                if (units[i].contains("_ ")) {
                    // 1 is first number，start with 0
                    if (units[i].startsWith("0")) {
                        // A piece starting with 0 gets that first character turned back into a
                        // slot: "0_ _ " becomes "_ _ _ ".
                        units[i] = "_ " + units[i].substring(1, units[i].length());
                        System.out.println("**********--1->units[i]=" + i + units[i].toString());
                    } else {
                        if (units[i].startsWith("_ ")) {
                            if (!units[i].toString().contains("  ")) {
                                // A piece made only of slots but shorter than blanks*2 characters
                                // gains one slot: with blanks 3, "_ _ " becomes "_ _ _ ".
                                if (units[i].length() != formats.get(i).blanks * 2) {
                                    units[i] += "_ ";
                                    System.out.println("**********--2->units[i]=" + i + units[i].toString());
                                    break;
                                }
                                // A piece that is fully empty (exactly blanks*2 characters) and
                                // not the first steps back to the previous piece and blanks that
                                // piece's last character.
                                if (units[i].length() == formats.get(i).blanks * 2 && i != 0) {
                                    // 如果是第一段，不删除 栋，号，之，
                                    i--;
                                    units[i] = units[i].substring(0,
                                            units[i].length() - 1)
                                            + "_ ";
                                    System.out
                                            .println("**********--3->units[i]=" + i + units[i].toString());
                                    break;
                                }
                            }
                        } else if (!units[i].toString().contains("  ")
                                && units[i].length() != formats.get(i).blanks * 2) {
                            // 3不以_开头
                            units[i] = units[i].substring(0, units[i].indexOf("_ ") - 1)
                                    + "_ "
                                    + units[i].substring(units[i].indexOf("_ "),
                                            units[i].length());
                        }
                        System.out.println("**********--4->units[i]=" + i + units[i].toString());
                    }
                    break;

                } else if (units[i].equals("0") && i == units.length - 1) {
                    // When no piece has a slot and the last piece is just 0, that piece becomes a
                    // single slot.
                    units[i] = "_ ";
                    System.out.println("**********--5->units[i]=" + i + units[i].toString());
                    break;
                } else if (!units[i].contains("_ ") && i == units.length - 1) {
                    // Otherwise the last, fully typed piece gives up its last character to a slot
                    // if its length equals the width, or gains one slot if it is shorter.
                    if (units[i].length() == formats.get(i).blanks) {
                        units[i] = units[i].substring(0, units[i].length() - 1) + "_ ";
                        System.out.println("**********--7->units[i]=" + i + units[i].toString());

                    } else {
                        units[i] += "_ ";
                        System.out.println("**********--6->units[i]=" + i + units[i].toString());
                    }
                    break;
                }
                // 剩下的就是全部输入完成的

            }
            showNumber = "";
            // Pairs piece i with formats.get(i).tag, so it needs at least as many formats as there
            // are pieces.
            for (int i = 0; i < units.length; i++) {
                showNumber += units[i] + formats.get(i).tag;
            }
        }

        /**
         * 把第一个空位替换成输入的字符
         * 
         * @param digit
         */
        public void setNumber(String digit) {
            // Checks for any "_" but replaces the first "_ ". In text drawn by getBaseFormat,
            // every underscore is followed by a space, so the check and the replacement agree.
            if (showNumber.indexOf("_") < 0) {
                System.out.println("input complete...");
            } else {
                // replaceFirst takes a regex, but "_ " and the digits or X passed in contain no
                // special characters. Example: "_ _ 号" with 7 becomes "7_ 号".
                showNumber = showNumber.replaceFirst("_ ", digit);
                System.out.println("*************Communitycall:*******************" + "UI number is "+showNumber);
            }
        }
        
        /**
         * 拨号时，将没有配置的字段全部补零
         * 这里的顺序肯定是固定的和小区拨号配置是一致的
         */
        public void setFullNumber(){
            // Branches are tried in order, and the first one whose test holds and whose split
            // finds its separator returns. A branch whose split finds too few pieces falls through
            // to the next test, and past the last test the generic loop below runs. The tests mix
            // isInclude flags with checks on the text, so an earlier branch wins over a later one
            // that also matches.
            try {
                // Only 栋 hidden: the text already starts with the 号 field, so 0栋 goes in front,
                // and 12345号之1  2楼之3  456室 becomes 0栋12345号之1  2楼之3  456室.
                if (formats.get(0).isInclude == false && formats.get(1).isInclude
                        && formats.get(2).isInclude && formats.get(3).isInclude && formats.get(4).isInclude
                        && formats.get(5).isInclude) {
                    showNumber = "0栋" + showNumber;
                    return;
                }
                // Only 号 hidden: 0号 is placed right after 栋, so 123栋之1  2楼之3  456室 becomes
                // 123栋0号之1  2楼之3  456室.
                if (formats.get(1).isInclude == false && showNumber.contains("栋") && formats.get(2).isInclude
                        && formats.get(3).isInclude && formats.get(4).isInclude && formats.get(5).isInclude) {
                    System.out
                            .println("*************Communitycall:**********" + "setFullNumber-->case: no 号 only "
                                    + showNumber);
                    String[] temp = null;
                    temp = showNumber.split("栋");
                    if (temp.length > 1) {
                        // 中间补0
                        showNumber = temp[0].toString() + "栋" + "0" + "号" + temp[1].toString();
                        return;
                    }
                }
                if (formats.get(2).isInclude == false && showNumber.contains("栋") && formats.get(1).isInclude
                        && formats.get(3).isInclude && formats.get(4).isInclude && formats.get(5).isInclude) {
                    System.out
                            .println("*************Communitycall:**********" + "setFullNumber-->case: no 之 only "
                                    + showNumber);
                    String[] temp = null;
                    temp = showNumber.split("号");
                    if (temp.length > 1) {
                        // 中间补0
                        showNumber = temp[0].toString() + "之" + "0" + "  " + temp[1].toString();
                        return;
                    }
                }
                // The text has 栋, 楼之 and 室 but no 号之. The part after 栋 gets 0号之0 and a double
                // space in front of it, so 123栋2楼之3  456室 becomes 123栋0号之0  2楼之3  456室.
                if (showNumber.contains("号之") == false && showNumber.contains("栋")
                        && (showNumber.contains("楼之")) && (showNumber.contains("室"))) {
                    System.out
                            .println("*************Communitycall:**********" + "setFullNumber-->case: no 号 and 之 only "
                                    + showNumber);
                    String[] temp = null;
                    temp = showNumber.split("栋");
                    if (temp.length > 1) {
                        // 中间补0
                        showNumber = temp[0].toString() + "栋" + "0" + "号" + "之" + "0" + "  "
                                + temp[1].toString();
                        return;
                    }
                }
                // Only 楼 hidden: the text splits on double spaces into three pieces, and 0楼 goes
                // at the start of the second, so 123栋12345号之1  之3  456室 becomes 123栋12345号之1  0楼之3
                // 456室.
                if (showNumber.contains("  ") && formats.get(3).isInclude == false
                        && formats.get(5).isInclude && formats.get(4).isInclude && formats.get(0).isInclude
                        && formats.get(1).isInclude && formats.get(2).isInclude) {
                    System.out
                            .println("*************Communitycall:**********" + "setFullNumber-->case: no 楼 only "
                                    + showNumber);
                    String[] temp = null;
                    temp = showNumber.split("  ");
                    if (temp.length > 1) {
                        // 中间补0
                        showNumber = temp[0].toString() + "  " + "0" + "楼" + temp[1].toString() + "  "
                                + temp[2].toString();
                        return;
                    }
                }
                // Only the second 之 hidden: 之0 and a double space go right after 楼, so
                // 123栋12345号之1  2楼456室 becomes 123栋12345号之1  2楼之0  456室.
                if (showNumber.contains("楼") && formats.get(4).isInclude == false
                        && formats.get(5).isInclude && formats.get(3).isInclude && formats.get(0).isInclude
                        && formats.get(1).isInclude && formats.get(2).isInclude) {
                    System.out.println("*************Communitycall:**********"
                            + "setFullNumber-->case: no 楼的 之 only " + showNumber);
                    String[] temp = null;
                    temp = showNumber.split("楼");
                    if (temp.length > 1) {
                        // 中间补0
                        showNumber = temp[0].toString() + "楼" + "之" + "0" + "  " + temp[1].toString();
                        return;
                    }
                }
                // The text has 栋, 号之 and 室 but no 楼之. A zero middle group goes between the two
                // pieces, so 123栋12345号之1  456室 becomes 123栋12345号之1  0楼之0  456室.
                if (showNumber.contains("楼之") == false && showNumber.contains("栋")
                        && (showNumber.contains("号之")) && (showNumber.contains("室"))) {
                    System.out.println("*************Communitycall:**********"
                            + "setFullNumber-->case: no 楼 and 之 only " + showNumber);
                    String[] temp = null;
                    temp = showNumber.split("  ");
                    if (temp.length > 1) {
                        // 中间补0
                        showNumber = temp[0].toString() + "  " + "0" + "楼" + "之" + "0" + "  "
                                + temp[1].toString();
                        System.out.println("***********+++begin222");
                        return;
                    }
                }
                // 栋 and 号 hidden, both 之 fields shown and 楼 in the text: the prefix 0栋0号 completes
                // the first group in front of its 之 field.
                if (showNumber.contains("楼") && !formats.get(0).isInclude
                        && !formats.get(1).isInclude && formats.get(2).isInclude && formats.get(4).isInclude) {
                    System.out.println("*************Communitycall:**********"
                            + "setFullNumber-->case: no 栋 号 " + showNumber);
                    showNumber = "0栋" + "0" + "号" + showNumber;
                    return;
                }
                // 栋, 号 and the first 之 hidden: a whole zero first group, 0栋0号之0 plus a double
                // space, goes in front.
                if (showNumber.contains("楼") && !formats.get(0).isInclude
                        && !formats.get(1).isInclude && !formats.get(2).isInclude && formats.get(4).isInclude) {
                    System.out.println("*************Communitycall:**********"
                            + "setFullNumber-->case: no 栋 号之 " + showNumber);
                    showNumber = "0栋" + "0" + "号" + "之" + "0" + "  " + showNumber;
                    return;
                }
                // The text has 号之 and 室, with 栋, 楼 and the second 之 hidden, as in the demo layout.
                // The double space splits it into the first group and the 室 group; 0栋 goes in
                // front and a zero middle group between them.
                if (showNumber.contains("号之") && showNumber.contains("室")
                        && !formats.get(0).isInclude && !formats.get(3).isInclude
                        && !formats.get(4).isInclude) {
                    System.out.println("*************Communitycall:**********"
                            + "setFullNumber-->case: no 栋 楼之 " + showNumber);
                    String[] temp = null;
                    temp = showNumber.split("  ");
                    if (temp.length > 1) {
                        // 中间补0
                        showNumber = "0栋" + temp[0].toString() + "  " + "0" + "楼" + "之" + "0" + "  "
                                + temp[1].toString();
                        return;
                    }
                }
                // Only 室 in the text: both earlier groups are all zeros, so 456室 becomes 0栋0号之0
                // 0楼之0  456室.
                if ((showNumber.contains("室") && !showNumber.contains("栋")
                        && !showNumber.contains("号") && !showNumber.contains("号之")
                        && !showNumber.contains("楼") && !showNumber.contains("楼之"))) {
                    System.out.println("*************Communitycall:**********"
                            + "setFullNumber-->case: no 栋 号之 楼之" + showNumber);
                    showNumber = "0栋" + "0" + "号" + "之" + "0" + "  "  + "0" + "楼" + "之" + "0" + "  "+showNumber;
                    return;
                }
                // Nothing shown: the text is empty, which is why the call was allowed, and the
                // whole number becomes zeros.
                if (!formats.get(0).isInclude && !formats.get(1).isInclude
                        && !formats.get(2).isInclude && !formats.get(3).isInclude && !formats.get(4).isInclude
                        && !formats.get(5).isInclude) {
                    System.out.println("*************Communitycall:**********"
                            + "setFullNumber-->case: no 栋 号之 楼之 室" + showNumber);
                    showNumber = "0栋" + "0" + "号" + "之" + "0" +  "  " + "0" + "楼" + "之" + "0" + "  "
                            + "0" + "室" ;
                    return;
                }
                // Only 栋 shown: the typed 123栋 gets 0号之0  0楼之0  0室 appended.
                if ((formats.get(0).isInclude && !formats.get(1).isInclude
                        && !formats.get(2).isInclude && !formats.get(3).isInclude && !formats.get(4).isInclude
                        && !formats.get(5).isInclude)) {
                    System.out
                            .println("*************Communitycall:**********" + "setFullNumber-->case: only 栋 " + showNumber);
                    showNumber = showNumber + "0" + "号" + "之" + "0" + "  " + "0" + "楼" + "之" + "0"+ "  "
                            + "0" + "室" ;
                    return;
                }
                // 栋 and 号 shown: appending 之0 and a double space closes the first group, and zeros
                // fill the other two.
                if ((formats.get(0).isInclude && formats.get(1).isInclude
                        && !formats.get(2).isInclude && !formats.get(3).isInclude && !formats.get(4).isInclude
                        && !formats.get(5).isInclude)) {
                    System.out
                            .println("*************Communitycall:**********" + "setFullNumber-->case: only 栋 号 " + showNumber);
                    showNumber = showNumber + "之" + "0" + "  " + "0" + "楼" + "之" + "0"+ "  "
                            + "0" + "室" ;
                    return;
                }
                // 栋 and 室 shown: both zero parts go in right after 栋, so 123栋456室 becomes 123栋0号之0
                // 0楼之0  456室.
                if ((formats.get(0).isInclude && !formats.get(1).isInclude
                        && !formats.get(2).isInclude && !formats.get(3).isInclude && !formats.get(4).isInclude
                        && formats.get(5).isInclude)) {
                    System.out
                            .println("*************Communitycall:**********" + "setFullNumber-->case: only 栋 室 "
                                    + showNumber);
                    String[] temp = null;
                    temp = showNumber.split("栋");
                    if (temp.length > 1) {
                        // 中间补0
                        showNumber = temp[0].toString() + "栋" + "0" + "号" + "之" + "0"
                                + "  " + "0" + "楼" + "之" + "0" + "  " + temp[1].toString();
                        return;
                    }
                }
                // 栋 and 楼 shown: zeros go after 栋 and after the 楼 field, so 123栋2楼 becomes
                // 123栋0号之0  2楼之0  0室.
                if ((formats.get(0).isInclude && !formats.get(1).isInclude
                        && !formats.get(2).isInclude && formats.get(3).isInclude && !formats.get(4).isInclude
                        && !formats.get(5).isInclude)) {
                    System.out
                            .println("*************Communitycall:**********" + "setFullNumber-->case: only 栋 楼  " + showNumber);
                    String[] temp = null;
                    temp = showNumber.split("栋");
                    if (temp.length > 1) {
                        // 中间补0
                        showNumber = temp[0].toString() + "栋" + "0" + "号" + "之" + "0"
                                + "  " + temp[1].toString() +"之" + "0" + "  " + "0" + "室" ;
                        return;
                    }
                }
                // 栋, 号 and the first 之 shown: the text already ends with the closing double space,
                // so the second and third groups are appended whole.
                if ((formats.get(0).isInclude && formats.get(1).isInclude
                        && formats.get(2).isInclude && !formats.get(3).isInclude && !formats.get(4).isInclude
                        && !formats.get(5).isInclude)) {
                    System.out
                            .println("*************Communitycall:**********" + "setFullNumber-->case: only 栋 号之 "
                                    + showNumber);
                    showNumber = showNumber + "0"+ "楼" + "之" + "0"+ "  " + "0" + "室" ;
                    return;
                }
                // The same fields plus 楼: appending 之0, a double space and 0室 completes the
                // number.
                if ((formats.get(0).isInclude && formats.get(1).isInclude
                        && formats.get(2).isInclude && formats.get(3).isInclude && !formats.get(4).isInclude
                        && !formats.get(5).isInclude)) {
                    System.out
                            .println("*************Communitycall:**********" + "setFullNumber-->case: only 栋 号之 楼 "
                                    + showNumber);
                    showNumber = showNumber + "之" + "0"+ "  " + "0" + "室" ;
                    return;
                }
                if ((formats.get(0).isInclude && formats.get(1).isInclude
                        && !formats.get(2).isInclude &&  formats.get(3).isInclude
                        && !formats.get(5).isInclude)) {
                    System.out
                            .println("*************Communitycall:**********" + "setFullNumber-->case: only 栋 号 楼(之) "
                                    + showNumber);
                    String[] temp = null;
                    temp = showNumber.split("号");
                    if (temp.length > 1) {
                        // 中间补0
                        showNumber = temp[0].toString() + "号"
                                + "之" + "0" + "  "   + temp[1].toString();
                        return;
                    }
                }
                // 号, the first 之 and 楼 shown: the double space splits the text in two, 0栋 goes in
                // front and 之0 plus 0室 at the end, so 12345号之1  2楼 becomes 0栋12345号之1  2楼之0  0室.
                if ((!formats.get(0).isInclude && formats.get(1).isInclude
                        && formats.get(2).isInclude &&  formats.get(3).isInclude
                        && !formats.get(4).isInclude && !formats.get(5).isInclude)) {
                    System.out
                            .println("*************Communitycall:**********" + "setFullNumber-->case: only 号之 and 楼 "
                                    + showNumber);
                    String[] temp = null;
                    temp = showNumber.split("  ");
                    if (temp.length > 1) {
                        // 中间补0
                        showNumber = "0栋" + temp[0].toString() + "  "
                                + temp[1].toString() + "之" + "0" + "  " + "0" + "室" ;
                        return;
                    }
                }
                // As above but with the second 之 shown. 12345号之1  2楼之3   splits into two pieces
                // because String.split drops the trailing empty one, giving 0栋12345号之1  2楼之3  0室.
                if ((!formats.get(0).isInclude && formats.get(1).isInclude
                        && formats.get(2).isInclude &&  formats.get(3).isInclude
                        && formats.get(4).isInclude && !formats.get(5).isInclude)) {
                    System.out
                            .println("*************Communitycall:**********" + "setFullNumber-->case: only 号之 and 楼之 "
                                    + showNumber);
                    String[] temp = null;
                    temp = showNumber.split("  ");
                    if (temp.length > 1) {
                        // 中间补0
                        showNumber = "0栋" + temp[0].toString() + "  "
                                + temp[1].toString() + "  " + "0" + "室" ;
                        return;
                    }
                }
                // 号 and 楼 shown: 12345号2楼 becomes 0栋12345号之0  2楼之0  0室.
                if ((!formats.get(0).isInclude && formats.get(1).isInclude
                        && !formats.get(2).isInclude &&  formats.get(3).isInclude
                        &&  !formats.get(4).isInclude && !formats.get(5).isInclude)) {
                    System.out
                            .println("*************Communitycall:**********" + "setFullNumber-->case: only 号 and 楼 "
                                    + showNumber);
                    String[] temp = null;
                    temp = showNumber.split("号");
                    if (temp.length > 1) {
                        // 中间补0
                        showNumber = "0栋" + temp[0].toString() + "号"
                                + "之" + "0" + "  " + temp[1].toString() + "之" + "0" + "  " + "0" + "室" ;
                        return;
                    }
                }
                // 号 and 室 shown: 12345号456室 becomes 0栋12345号之0  0楼之0  456室.
                if ((!formats.get(0).isInclude && formats.get(1).isInclude
                        && !formats.get(2).isInclude &&  !formats.get(3).isInclude
                        &&  !formats.get(4).isInclude && formats.get(5).isInclude)) {
                    System.out
                            .println("*************Communitycall:**********" + "setFullNumber-->case: only 号 and 室 "
                                    + showNumber);
                    String[] temp = null;
                    temp = showNumber.split("号");
                    if (temp.length > 1) {
                        // 中间补0
                        showNumber = "0栋" + temp[0].toString() + "号"
                                + "之" + "0" + "  " + "0" + "楼" + "之" + "0" + "  " + temp[1].toString() ;
                        return;
                    }
                }
                // 号, 楼 and 室 shown: the text is split on 号, then the rest on 楼, with 之0 and a
                // double space after each, so 12345号2楼456室 becomes 0栋12345号之0  2楼之0  456室. It
                // returns only when both splits succeed.
                if ((!formats.get(0).isInclude && formats.get(1).isInclude
                        && !formats.get(2).isInclude &&  formats.get(3).isInclude
                        &&  !formats.get(4).isInclude && formats.get(5).isInclude)) {
                    System.out
                            .println("*************Communitycall:**********" + "setFullNumber-->case: only 号 楼 室 "
                                    + showNumber);
                    String[] temp = null;
                    temp = showNumber.split("号");
                    if (temp.length > 1) {
                        // 中间补0
                        showNumber = "0栋" + temp[0].toString() + "号"
                                + "之" + "0" + "  " ;
                        String[] temp2 = temp[1].split("楼");
                        if (temp2.length > 1) {
                            // 中间补0
                            showNumber = showNumber + temp2[0].toString() + "楼"
                                    + "之" + "0" + "  " + temp2[1].toString() ;
                            return;
                        }
                    }
                }
                // 栋, 楼 and 室 shown: the same two-step split, starting at 栋, turns 123栋2楼456室 into
                // 123栋0号之0  2楼之0  456室.
                if ((formats.get(0).isInclude && !formats.get(1).isInclude
                        && !formats.get(2).isInclude &&  formats.get(3).isInclude
                        &&  !formats.get(4).isInclude && formats.get(5).isInclude)) {
                    System.out
                            .println("*************Communitycall:**********" + "setFullNumber-->case: only 栋 楼 室"
                                    + showNumber);
                    String[] temp = null;
                    temp = showNumber.split("栋");
                    if (temp.length > 1) {
                        // 中间补0
                        showNumber = temp[0].toString() + "栋"
                                + "0" + "号" + "之" + "0" + "  " ;
                        String[] temp2 = temp[1].split("楼");
                        if (temp2.length > 1) {
                            // 中间补0
                            showNumber = showNumber + temp2[0].toString() + "楼"
                                    + "之" + "0" + "  " + temp2[1].toString() ;
                            return;
                        }
                    }
                }
                // 栋, 号, 楼 and 室 shown: 之0 and a double space go after 号, then after 楼, so
                // 123栋12345号2楼456室 becomes 123栋12345号之0  2楼之0  456室. This branch returns whether
                // or not its splits succeed.
                if ((formats.get(0).isInclude && formats.get(1).isInclude
                        && !formats.get(2).isInclude &&  formats.get(3).isInclude
                        &&  !formats.get(4).isInclude && formats.get(5).isInclude)) {
                    System.out
                            .println("*************Communitycall:**********" + "setFullNumber-->case: only 栋 号 楼 室"
                                    + showNumber);
                    String[] temp = null;
                    temp = showNumber.split("号");
                    if (temp.length > 1) {
                        // 中间补0
                        showNumber = temp[0].toString() + "号"
                                +  "之" + "0" + "  " + temp[1].toString();
                    }
                    String[] temp2 = showNumber.split("楼");
                    if (temp2.length > 1) {
                        // 中间补0
                        showNumber = temp2[0].toString() + "楼"
                                + "之" + "0" + "  " + temp2[1].toString();
                    }

                    return;
                }

            }catch (Exception e){
                // Any exception in the branches, such as too few formats or indexing past the
                // pieces a split produced, replaces the text with the all-zero full layout.
                e.printStackTrace();
                showNumber = "0栋" + "0" + "号" + "之" + "0" +  "  "
                        + "0" + "楼" + "之" + "0" + "  " + "0" + "室";

                return;
            }

            // Reached only when no branch returned: each shown field is taken from the typed text
            // in turn, up to its tag (a 之 field up to its double space), and each hidden one is 0.
            String typed = showNumber;
            showNumber = "";
            for (int i = 0; i < formats.size(); i++) {
                // With all six fields shown, 123栋12345号之1  2楼之3  456室 is cut into 123栋, 12345号, 之1
                // , 2楼, 之3  , 456室 and rejoined unchanged.
                String end = formats.get(i).tag.contains("之") ? "  " : formats.get(i).tag;
                if (formats.get(i).isInclude) {
                    int cut = typed.indexOf(end) + end.length();
                    showNumber += typed.substring(0, cut);
                    typed = typed.substring(cut);
                } else {
                    // A hidden 之 field becomes 之0 plus a double space; any other hidden field
                    // becomes 0 followed by its tag.
                    showNumber += formats.get(i).tag.contains("之") ? "之" + "0" + "  " : "0" + end;
                }
            }

            System.out.println("*************Communitycall:**********"
                    + "setFullNumber-->other case ------------" + showNumber);


        }

        /**
         * Parses the full layout from setFullNumber. X is dropped, the text is cut into groups on
         * double spaces, each group is split on its tags, and the six values, in the order of
         * formats, are each formatted with that format's pattern and appended after H. A missing
         * or empty value counts as 0.
         */
        public String getCurrentNumber() {
        	String number;
            try {
            
                number = "H";
                // For 0栋12345号之678  0楼之0  901室, this gives the groups 0栋12345号之678, 0楼之0 and 901室.
                String[] units = splitShowNumber();
                String[] tempOne = null;
                String[] tempTwo = null;
                String[] tempThree = null;
                for (int i = 0; i < units.length; i++) {
                    System.out.println("==========" + i + "----》" + units[i].toString()
                            + "length------" + units[i].length());
                }
                switch (units.length) {
                case 1:
                    // Tags are removed by splitting on CJK runs. The trailing tag leaves an empty
                    // last piece, which split drops, so 901室 gives one value and 0栋12345号之678
                    // gives three.
                    tempOne = units[0].toString().trim().split("[\u4e00-\u9fa5]+");
                    break;
                case 2:
                    tempOne = units[0].toString().trim().split("[\u4e00-\u9fa5]+");
                    tempTwo = units[1].toString().trim().split("[\u4e00-\u9fa5]+");
                    break;
                case 3:
                    tempOne = units[0].toString().trim().split("[\u4e00-\u9fa5]+");
                    tempTwo = units[1].toString().trim().split("[\u4e00-\u9fa5]+");
                    tempThree = units[2].toString().trim().split("[\u4e00-\u9fa5]+");
                    break;
                default:
                    break;
                }
                // Values stay 0 when a group has fewer pieces or a piece is empty. A leading empty
                // piece appears when X removal empties the first field, since 栋12345号... splits
                // into an empty string and then 12345.
                String tempOne0 = "0";
                String tempOne1 = "0";
                String tempOne2 = "0";
                switch (tempOne.length) {
                case 0:
                    tempOne0 = "0";
                    tempOne1 = "0";
                    tempOne2 = "0";
                    break;
                case 1:
                    if (!tempOne[0].toString().equals("")) {
                        tempOne0 = tempOne[0].toString();
                    }

                    tempOne1 = "0";
                    tempOne2 = "0";
                    break;
                case 2:
                    if (!tempOne[0].toString().equals("")) {
                        tempOne0 = tempOne[0].toString();
                    }
                    if (!tempOne[1].toString().equals("")) {
                        tempOne1 = tempOne[1].toString();
                    }
                    tempOne2 = "0";
                    break;
                case 3:
                    if (!tempOne[0].toString().equals("")) {
                        tempOne0 = tempOne[0].toString();
                    }
                    if (!tempOne[1].toString().equals("")) {
                        tempOne1 = tempOne[1].toString();
                    }
                    if (!tempOne[2].toString().equals("")) {
                        tempOne2 = tempOne[2].toString();
                    }
                    break;
                default:
                    break;
                }
                // The second group holds 楼 and the second 之; a group with one piece leaves the 之
                // value at 0.
                String tempTwo0 = "0";
                String tempTwo1 = "0";
                switch (tempTwo.length) {
                case 0:
                    tempTwo0 = "0";
                    tempTwo1 = "0";
                    break;
                case 1:
                    if (!tempTwo[0].toString().equals("")) {
                        tempTwo0 = tempTwo[0].toString();
                    }
                    tempTwo1 = "0";
                    break;
                case 2:
                    if (!tempTwo[0].toString().equals("")) {
                        tempTwo0 = tempTwo[0].toString();
                    }
                    if (!tempTwo[1].toString().equals("")) {
                        tempTwo1 = tempTwo[1].toString();
                    }
                    break;

                default:
                    break;
                }
                String tempThree0 = "0";
                // tempThree stays null when there are fewer than three groups, and the 室 value
                // then stays 0.
                if (tempThree != null) {
                    if (tempThree.length == 0) {
                        tempThree0 = "0";
                    } else if (tempThree.length == 1) {
                        if (!tempThree[0].toString().equals("")) {
                            tempThree0 = tempThree[0].toString();
                        }
                    }
                }
                System.out.println("******Communitycall:===tempOne0======》" + tempOne0.toString());
                System.out.println("******Communitycall:===tempOne1======》" + tempOne1.toString());
                System.out.println("******Communitycall:===tempOne2======》" + tempOne2.toString());
                System.out.println("******Communitycall:===tempTwo0======》" + tempTwo0.toString());
                System.out.println("******Communitycall:===tempTwo1======》" + tempTwo1.toString());
                System.out.println("******Communitycall:===tempThree0======》"
                        + tempThree0.toString());

                String[] strArray = null;
                // The order must match formats: 栋, 号, first 之, 楼, second 之, 室.
                strArray = new String[] { tempOne0, tempOne1, tempOne2, tempTwo0, tempTwo1,
                        tempThree0 };

                for (int q = 0; q < strArray.length; q++) {
                    
                        // DecimalFormat pads with leading zeros to the pattern's width, so 12 with
                        // 00000 gives 00012 and 0 with 000 gives 000.
                        number += new DecimalFormat(formats.get(q).format).format(Integer
                                .valueOf(strArray[q]));
                   
                    System.out.println("***********Communitycall:*******number*****shine*******" + q
                            + "=" + Integer.valueOf(strArray[q]).toString());

                }

            } catch (Exception e) {
                e.printStackTrace();
                // Fallback for any exception, such as fewer than six formats or a value that is
                // not a number: H followed by a fixed run of zeros.
                number = "H00000000000000000000";
                System.out.println("******Communitycall:***********Get Exception call number************"
                        + number);
            }
            System.out.println("******Communitycall:***********call number************" + number);
            return number;
        }

        /**
         * Cuts msgTotalText into pieces of intSize characters, with the last piece holding the
         * rest, so abcdefg with 3 gives abc, def and g. An empty text gives an empty array, and an
         * intSize of 0 throws ArithmeticException at the modulo.
         */
        private String[] page(int page, int intSize, String msgTotalText) {
            String[] strValue;
            int pageSize = intSize;

            int intPage;
            int msgLength = msgTotalText.length();
            int i = 0;
            int i1 = 0;
            int m;
            int c;
            // intPage is the length divided by the size, rounded up: length 7 and size 3 give 3
            // pieces.
            if (msgLength % pageSize == 0) {
                intPage = msgTotalText.length() / pageSize;
            } else {
                intPage = msgTotalText.length() / pageSize + 1;
            }
            strValue = new String[intPage];
            for (m = 0; m < intPage; m++) {
                if (m < intPage) {
                    i = m * pageSize;
                    i1 = (m + 1) * pageSize;
                    // For a short last piece, the end index runs past the text and substring
                    // throws. The catch then stores the remainder in the last slot and stops the
                    // loop.
                    try {
                        strValue[m] = msgTotalText.substring(i, i1);
                        System.out.println("=========****************========strValue" + m
                                + "-->" + strValue[m].toString());
                    } catch (Exception e) {
                        strValue[intPage - 1] = msgTotalText.substring((intPage - 1) * pageSize);
                        System.out.println("=========****************========strValue"
                                + (intPage - 1) + "-->" + strValue[intPage - 1].toString());
                        break;
                    }

                }
            }
            for (c = 0; c < intPage; c++) {
                System.out.println("=========****************========" + "get the value :"
                        + strValue[c] + "--->" + strValue[c].toString());
            }
            return strValue;
        }

        /**
         * X fills the current slot just as a digit does, so input moves on to the next slot.
         */
        public void skipNumber() {
            
            setNumber("X");
        }

        private String[] splitShowNumber() {
            // Removing X before splitting means a field typed as 1X3 reads as 13. Splitting on the
            // double space yields the groups getCurrentNumber switches on.
            return showNumber.replaceAll("X", "").split("  ");
        }
    }

    /**
     * A true result extra rebuilds the layout from getSplits and redraws it. A false or missing
     * extra marks the screen unconnected but keeps the old mControl and its text.
     */
    private class receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean res = intent.getBooleanExtra("result", false);
            if (res) {
                isConnect = true;
                // Runs on every true result, so a repeated broadcast wipes whatever the user had
                // typed.
                mControl = new EditControl(getSplits());
                showNumber();
            } else {
                isConnect = false;
                Log.i(TAG, "receiver false");
            }
        }
    }

    // one segment of the dial number (building, house, floor, room ...)
    private class format {
        /**
         * Number of slots drawn for the field; getBaseFormat draws slots for a 之 field only when
         * this is 1 to 3.
         */
        int blanks;
        int start;
        int end;
        /**
         * Drawn after the field's slots, or before them for 之, and used by setFullNumber and its
         * generic loop to find where each field ends; both 之 fields share this tag.
         */
        String tag;
        /**
         * False hides the field: getBaseFormat draws nothing for it, and setFullNumber puts 0 in
         * its place.
         */
        boolean isInclude;
        /**
         * DecimalFormat pattern; its number of zeros is the width this field takes in the dialed
         * number.
         */
        String format;
    }

    private class clear {
        int id;
    }
}
