// Stand-in for Google Play services' OnCompleteListener, written for this project: told when a Task is complete.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<T> {
    void onComplete(@NonNull Task<T> task);
}
