/*
 * ResultConsumer whose action depends on the byte given at construction. Kind 0 forwards a
 * RequestResult to a MultiCallback and substitutes new RequestResult(-3) for null. Any other kind
 * treats target as a String key. It removes that key's callback list from PendingRequests under
 * the lock, then passes the result to each callback in list order.
 */
package unnamed;

import java.util.ArrayList;

public final class ResultDispatcher implements ResultConsumer {

    public final byte constructor;

    public final Object target;


    @Override
    public void accept(Object value) {
        switch (constructor){
            case 0:
                RequestResult resultValue = (RequestResult)value;
                if (resultValue == null) {
                    resultValue = new RequestResult(-3);
                }
                ((MultiCallback)target).onResult(resultValue);
                break;
            default:
                RequestResult result = (RequestResult)value;
                ArrayList callbacks;
                synchronized(PendingRequests.lock){
                    KeyedMap pending = PendingRequests.callbacks;
                    callbacks = (ArrayList)pending.get((String)target);
                    // Nothing is registered under this key, so the method returns without
                    // delivering anything.
                    if(callbacks == null){
                        return;
                    }
                    // Removal happens under the same lock as the lookup, so a given list is taken
                    // and delivered at most once.
                    pending.remove((String)target);
                }
                // Callbacks run outside the lock.
                for(int i = 0; i < callbacks.size(); ++i) {
                    ResultConsumer element = (ResultConsumer)callbacks.get(i);
                    element.accept(result);

                }

        }

    }

    public ResultDispatcher(Object target, byte paramByte) {
        super();
        this.constructor = paramByte;
        this.target = target;
    }
}
