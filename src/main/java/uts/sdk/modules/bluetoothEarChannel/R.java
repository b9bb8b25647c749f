package uts.sdk.modules.bluetoothEarChannel;

public final class R {
    private R(){
        
    }
    
}
