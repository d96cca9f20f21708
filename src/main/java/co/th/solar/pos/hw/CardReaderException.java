/*
 * Checked exception thrown by card reader driver calls; the no-argument form supplies a fixed
 * default message.
 */
package co.th.solar.pos.hw;

public class CardReaderException extends Exception{

    public CardReaderException() {
        super("Card Reader Exception");
    }
    
    public CardReaderException(String message) {
        super(message);
    }
    
}
