/*
 * Generates random passwords with a fixed length, minimum counts of lowercase, uppercase, digit
 * and special characters, and a cap on how often any one character may appear. generatePassword
 * first places the required characters class by class, then fills the remaining length from the
 * combined pool, checking every pick against the repeat cap with checkRepeatCharacter. The result
 * is shuffled so the required characters do not sit in fixed positions. All randomness comes from
 * a single SecureRandom shared by every instance.
 */
package torrovia.utility;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public final class PasswordGenerator {
    /**
     * One shared cryptographically strong source, used both for picking characters and for
     * shuffling.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    private int length;
    private int maxRepeatCharacter;
    private int minLowerCaseLetter;
    private int minUpperCaseLetter;
    private int minDigit;
    private int minSpecialCharacter;
    /**
     * Pool of allowed special characters; it is also appended to the full pool used for the final
     * fill.
     */
    private String specialCharacter;
    
    public PasswordGenerator(int length,int maxRepeatCharacter,int minLowerCaseLetter,int minUpperCaseLetter,int minDigit,int minSpecialCharacter,String specialCharacter){
        this.length=length;
        this.maxRepeatCharacter=maxRepeatCharacter;
        this.minLowerCaseLetter=minLowerCaseLetter;
        this.minUpperCaseLetter=minUpperCaseLetter;
        this.minDigit=minDigit;
        this.minSpecialCharacter=minSpecialCharacter;
        this.specialCharacter=specialCharacter;
    }

    /**
     * Returns false once the character already appears maxRepeatCharacter times among the first
     * usedLength picks. Example with a cap of 2: one earlier 'a' counts 1 and is accepted; two
     * earlier count 2 and are refused. So no character ever exceeds the cap.
     */
    private boolean checkRepeatCharacter(char randomCharacter, ArrayList<Character> passwordUsed,int usedLength,int maxRepeatCharacter)
    {
        int characterRepeated=0;
        
        for(int i=0;i<usedLength;i++)
        {
            if(String.valueOf(passwordUsed.get(i)).equals(String.valueOf(randomCharacter)))
            {
                if(++characterRepeated==maxRepeatCharacter)
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns a value in [minLength, maxLength); SecureRandom.nextInt throws
     * IllegalArgumentException when the range is empty, for example with an empty pool.
     */
    private int getRandomNumber(int minLength, int maxLength)
    {
        return RANDOM.nextInt(maxLength-minLength) + minLength;
    }

    /**
     * Removes characters one at a time from random positions, producing a random permutation of
     * the same characters.
     */
    private String shuffle(String input)
    {
        List<Character> characters = new ArrayList<Character>();
        for(char c:input.toCharArray())
        {
            characters.add(c);
        }
        StringBuilder output = new StringBuilder(input.length());
        while (characters.size()!=0)
        {
            int randPicker = RANDOM.nextInt(characters.size());
            output.append(characters.remove(randPicker));
        }
        return output.toString();
    }


    public String generatePassword()
    {
        final String LOWERCASE="abcdefghijklmnopqrstuvwxyz";
        final String UPPERCASE="ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        final String DIGIT="0123456789";
        final StringBuilder ALL = new StringBuilder();
        // The full pool for the final fill is 62 letters and digits plus the special characters.
        ALL.append(LOWERCASE).append(UPPERCASE).append(DIGIT).append(specialCharacter);
        final String TOTAL=ALL.toString();
        
        StringBuilder passwordGenerated=new StringBuilder();
        ArrayList<Character> characterUsed=new ArrayList<Character>();
        int passwordLength=0;
        int lowerCaseLetterUsed=0;
        int upperCaseLetterUsed=0;
        int digitUsed=0;        
        int specialCharacterUsed=0;
        
        //PARAMETERS VALIDATION//
        if( ((minLowerCaseLetter+minUpperCaseLetter+minDigit+minSpecialCharacter)>length))
            throw new RuntimeException("minDigit + minLetter + minSpecialCharacter non puÃ² superare la lunghezza totale");
        // These checks run before any character is drawn. Example: length 8 with minimums 3, 3, 2
        // and 1 (sum 9) is refused, as is a repeat cap of zero.
        if(maxRepeatCharacter==0)
            throw new RuntimeException("il massimo numero di ripetizioni di un carattere deve essere maggiore di zero");
        
        /*INSERIMENTO LETTERE MINUSCOLE*/
        while(lowerCaseLetterUsed<minLowerCaseLetter)
        {
            // With the sum check above, there is always room for the required characters.
            if(passwordLength<length)
            {
                char getRandom=LOWERCASE.charAt(this.getRandomNumber(0, LOWERCASE.length()));
                // A pick refused by the cap adds nothing, and the loop draws again.
                if(this.checkRepeatCharacter(getRandom, characterUsed,characterUsed.size(),maxRepeatCharacter))
                {
                    passwordGenerated.append(getRandom);
                    characterUsed.add(getRandom);
                    lowerCaseLetterUsed=lowerCaseLetterUsed+1;
                    passwordLength=passwordLength+1;
                }
            }
        }
        
        /*INSERIMENTO LETTERE MAIUSCOLE*/
        while(upperCaseLetterUsed<minUpperCaseLetter)
        {
            if(passwordLength<length)
            {
                char getRandom=UPPERCASE.charAt(this.getRandomNumber(0, UPPERCASE.length()));
                if(this.checkRepeatCharacter(getRandom, characterUsed,characterUsed.size(),maxRepeatCharacter))
                {
                    passwordGenerated.append(getRandom);
                    characterUsed.add(getRandom);
                    lowerCaseLetterUsed=lowerCaseLetterUsed+1;
                    upperCaseLetterUsed=upperCaseLetterUsed+1;
                    passwordLength=passwordLength+1;
                    // Ends the loop as soon as the uppercase minimum is met.
                    if(upperCaseLetterUsed==minUpperCaseLetter)
                        break;
                }                                
            }
        }
        /*INSERIMENTO NUMERI*/
        while(digitUsed<minDigit)
        {
            if(passwordLength<length)
            {
                char getRandom=DIGIT.charAt(this.getRandomNumber(0, DIGIT.length()));
                if(this.checkRepeatCharacter(getRandom, characterUsed,characterUsed.size(),maxRepeatCharacter))
                {
                    passwordGenerated.append(getRandom);
                    characterUsed.add(getRandom);
                    digitUsed=digitUsed+1;
                    passwordLength=passwordLength+1;
                }
            }
        }
        /*INSERIMENTO SIMBOLI*/
        while(specialCharacterUsed<minSpecialCharacter)
        {
            if(passwordLength<length)
            {
                // With minSpecialCharacter above zero, an empty specialCharacter makes
                // getRandomNumber throw here.
                char getRandom=specialCharacter.charAt(this.getRandomNumber(0, specialCharacter.length()));
                if(this.checkRepeatCharacter(getRandom, characterUsed,characterUsed.size(),maxRepeatCharacter)){
                    passwordGenerated.append(getRandom);
                    characterUsed.add(getRandom);
                    specialCharacterUsed=specialCharacterUsed+1;
                    passwordLength=passwordLength+1;
                }
            }
        }
        
        // Draws until the password reaches length; a pick refused by the repeat cap is drawn
        // again.
        /*INSERIMENTO COMPLETO*/
        while(passwordLength<length)
        {
            // Fill characters can come from any class, so final counts may exceed the minimums.
            // Example: length 10 with minimums 2, 2, 2 and 1 leaves 3 characters drawn from the
            // full pool.
            char getRandom=TOTAL.charAt(this.getRandomNumber(0, TOTAL.length()));
            if(this.checkRepeatCharacter(getRandom, characterUsed,characterUsed.size(),maxRepeatCharacter))
            {
                passwordGenerated.append(getRandom);
                characterUsed.add(getRandom);
                passwordLength=passwordLength+1;
            }
        }    
        // Without shuffling, the password would always start with the lowercase block and end with
        // the fill characters.
        return shuffle(passwordGenerated.toString());
    }
}
