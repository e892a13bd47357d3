// Stand-in for Google Play services' OnFailureListener, written for this project: handed a Task's failure.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}
