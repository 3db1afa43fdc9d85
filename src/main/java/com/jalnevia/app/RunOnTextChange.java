/*
 * TextWatcher that runs the given Runnable synchronously inside every onTextChanged call;
 * beforeTextChanged and afterTextChanged do nothing.
 */
package com.jalnevia.app;

import android.text.Editable;
import android.text.TextWatcher;

    public final class RunOnTextChange implements TextWatcher {
        public final Runnable callback;


        public RunOnTextChange(Runnable callback) {this.callback = callback;
        }


        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { this.callback.run();
        }


        @Override
        public void afterTextChanged(Editable s) {
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

    }
