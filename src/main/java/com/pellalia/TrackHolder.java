/*
 * Pairs one track row's TextView with its play-button ImageView. Both are set in the constructor
 * and afterwards only read through the getters.
 */
package com.pellalia;

import android.widget.ImageView;
import android.widget.TextView;

class TrackHolder {
    private TextView _textView;
    private ImageView _playButton;

    TrackHolder(TextView textView, ImageView imageView) {
        _textView = textView;
        _playButton = imageView;
    }

    public TextView getTextView() { return _textView; }

    public ImageView getPlayButton() { return _playButton; }
}
