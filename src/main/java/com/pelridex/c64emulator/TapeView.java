/*
 * Connects the tape control buttons in MainActivity's layout to emulator commands sent through
 * setStringJNI under the "command" key. Init looks up the views and must run before setVisible or
 * any click.
 */
package com.pelridex.c64emulator;

import android.view.View;

public class TapeView implements View.OnClickListener {

    private View _tapeView;
    private View _play;
    private View _record;
    private View _stop;
    private View _rewind;
    private View _zero;

    private MainActivity _main;

    public void Init(MainActivity main) {
        _main = main;
        _tapeView = main.findViewById(R.id.tapeview);
        _play = main.findViewById(R.id.tape_play);
        _record = main.findViewById(R.id.tape_record);
        _stop = main.findViewById(R.id.tape_stop);
        _rewind = main.findViewById(R.id.tape_rewind);
        _zero = main.findViewById(R.id.tape_zero);
        _play.setOnClickListener(this);
        _record.setOnClickListener(this);
        _stop.setOnClickListener(this);
        _rewind.setOnClickListener(this);
        _zero.setOnClickListener(this);
    }

    public void setVisible(boolean show) {
        // only show the tape controls when a tape is attached
        if(!show || _main.stringFromJNI("tape_pos").compareTo("-1")!=0) {
            // Hiding always happens, but showing happens only when the tape_pos query does not
            // return "-1".
            _tapeView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity, and each button sends its own fixed numeric command
        // string.
        if(v==_play) {
            _main.setStringJNI("command", "32781");
        } else if(v == _record) {
            _main.setStringJNI("command", "32793");
        } else if(v == _stop) {
            _main.setStringJNI("command", "32794");
        } else if(v == _rewind) {
            _main.setStringJNI("command", "32795");
        } else if(v == _zero) {
            _main.setStringJNI("command", "32796");
        }
    }
}
