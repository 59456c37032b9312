// Stand-in for the Cast framework's options: the receiver app's id.
package com.google.android.gms.cast.framework;

public class CastOptions {
    private final String _receiverApplicationId;

    private CastOptions(String receiverApplicationId) {
        _receiverApplicationId = receiverApplicationId;
    }

    public String getReceiverApplicationId() {
        return _receiverApplicationId;
    }

    public static class Builder {
        private String _receiverApplicationId;

        public Builder setReceiverApplicationId(String id) {
            _receiverApplicationId = id;
            return this;
        }

        public CastOptions build() {
            return new CastOptions(_receiverApplicationId);
        }
    }
}
