/*
 * Formats an EditText while the user types. In a mask string, '#' takes the next typed character
 * and any other character is inserted as a literal. insert returns the TextWatcher to attach to
 * the field. Once the raw text grows longer than the first mask, it switches to the second mask.
 */
package com.maven.mavenflip.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public abstract class Mask {

    /**
     * Removes only the characters . - / ( and ), so "(11) 9999-0000" becomes "11 99990000" with
     * the space kept.
     */
    public static String unmask(String s) {
        return s.replaceAll("[.]", "")
                .replaceAll("[-]", "")
                .replaceAll("[/]", "")
                .replaceAll("[(]","")
                .replaceAll("[)]", "");
    }

    public static TextWatcher insert(final String mask, final String mask2, final EditText ediTxt) {
        return new TextWatcher() {
            // setText below fires this listener again; the flag makes that nested call only record
            // the unmasked text in old and return.
            boolean isUpdating;
            String old = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = Mask.unmask(s.toString());
                String maskera = "";
                String maskUsed = mask;

                //Se o texto estiver a partir da posição maior que o tamanho do valor da primeira mask troca para a segunda
                if(mask2.length() > 0 && s.toString().length() > mask.length() ) {
                    maskUsed = mask2;
                }

                int i = 0;
                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }
                isUpdating = true;
                char mascara[] = maskUsed.toCharArray();
                for (char m : mascara) {
                    // Literals are inserted only while the unmasked text is growing. With mask
                    // "##.##", old "12" and str "123", this produces "12.3".
                    if (m != '#' && str.length() > old.length()) {
                        maskera += m;
                        continue;
                    }
                    // Running out of typed characters throws at charAt, which ends the loop.
                    try {
                        maskera += str.charAt(i);
                    } catch (Exception e) {
                        break;
                    }
                    i++;
                }
                ediTxt.setText(maskera);
                ediTxt.setSelection(maskera.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

}
