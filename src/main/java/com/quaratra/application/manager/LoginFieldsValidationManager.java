/*
 * Checks the fields of a User for four flows: sign-in, sign-up, account recovery and adding a
 * device. Each public entry point first swaps a null user for an empty one, then runs a fixed
 * series of private checks. Each check returns true when its rule fails and, if a listener is set,
 * passes a localized message for the failing field to it. The entry points run every check without
 * stopping early, so one call can report problems on several fields at once. The listener must be
 * set through the setter before validation, or only the boolean result is produced.
 */
package com.quaratra.application.manager;

import android.content.Context;
import android.text.TextUtils;

import com.quaratra.R;
import com.quaratra.application.interfaces.IOnErrorLoginValue;
import com.quaratra.application.model.User;

import java.util.regex.Pattern;

/***
 * это класс для валидации полей регистрации/аутентификации
 * проверяет поля на правильность ввода и выпускает сообщения об ошибках
 */
public class LoginFieldsValidationManager {
    /**
     * Used only to resolve the error message string resources passed to the listener.
     */
    private Context context;
    /**
     * Optional receiver of per-field error messages; every check tests it for null, so validation
     * also works with no listener.
     */
    private IOnErrorLoginValue iOnErrorLoginFragment;


    public LoginFieldsValidationManager(final Context context) {
        this.context = context;
    }

    /**
     * Can be set or replaced at any time; only checks run after the call report to the new
     * listener.
     */
    public void setIOnErrorLoginFragment(IOnErrorLoginValue iOnErrorLoginFragment) {
        this.iOnErrorLoginFragment = iOnErrorLoginFragment;
    }

    /**
     * Sign-in only requires the nickname and password to be non-empty; format rules are not
     * applied here.
     */
    public boolean isErrorInfoSignIn(User user) {
        return isNickNameOrPasswordEmpty(checkNullUser(user));
    }

    /**
     * Replaces a null user with one built from two empty strings, so the checks below never
     * dereference null. Each field check still guards its own getter against null.
     */
    private User checkNullUser(User user) {
        if (user == null) user = new User("", "");
        return user;
    }

    /**
     * Uses plain ifs instead of short-circuit operators so that every check runs and sends its
     * message. Order matters when two checks report on the same field: the
     * nickname-equals-password check runs before the password format check, so a password that
     * equals the nickname and is also too short gets the format message last.
     */
    public boolean isErrorInfoSignUp(User user) {
        user = checkNullUser(user);
        boolean anError = false;
        if (isRegistrationFieldsEmpty(user)) anError = true;
        if (isEmailErrorCheck(user)) anError = true;
        if (isNickNameErrorCheck(user)) anError = true;
        if (isNicknameMatchesPassword(user)) anError = true;
        if (isPasswordErrorCheck(user)) anError = true;
        if (isRepeatPasswordNotMatchesPassword(user)) anError = true;
        if (isMainPasswordErrorCheck(user)) anError = true;
        if (isPasswordMatchesMainPassword(user)) anError = true;
        if (isRepeatMainPasswordNotMatchesMainPassword(user)) anError = true;
        return anError;
    }

    /**
     * Recovery checks emptiness, nickname and password format, nickname-password equality and the
     * password repeat. The main password must be present but is not format-checked. Unlike
     * sign-up, the password format check runs before the equality check, so the equality message
     * is the last one sent to the password field.
     */
    public boolean isErrorInfoForgot(User user) {
        user = checkNullUser(user);
        boolean anError = false;
        if (isForgotFieldsEmpty(user)) anError = true;
        if (isNickNameErrorCheck(user)) anError = true;
        if (isPasswordErrorCheck(user)) anError = true;
        if (isNicknameMatchesPassword(user)) anError = true;
        if (isRepeatPasswordNotMatchesPassword(user)) anError = true;
        return anError;
    }

    /**
     * Only checks that nickname, password and main password are present; there are no format or
     * matching rules for this flow.
     */
    public boolean isErrorInfoAddDevice(User user) {
        user = checkNullUser(user);
        boolean allHasError = false;
        if (user.getNickName() == null || TextUtils.isEmpty(user.getNickName())) {
            allHasError = true;
            if (iOnErrorLoginFragment != null) {
                iOnErrorLoginFragment.nicknameErrorValue(context.getString(R.string.sign_error_empty));
            }
        }
        if (user.getPassword() == null || TextUtils.isEmpty(user.getPassword())) {
            allHasError = true;
            if (iOnErrorLoginFragment != null) {
                iOnErrorLoginFragment.passwordErrorValue(context.getString(R.string.sign_error_empty));
            }
        }
        if (user.getMainPass() == null || TextUtils.isEmpty(user.getMainPass())) {
            allHasError = true;
            if (iOnErrorLoginFragment != null) {
                iOnErrorLoginFragment.mainPasswordErrorValue(context.getString(R.string.sign_error_empty));
            }
        }
        return allHasError;
    }

/*----------------------------------------ЛОГИН/РЕГИСТРАЦИЯ--------------------------------------------*/

    /*-------------ПОЛЯ НЕ ЗАПОЛНЕНЫ-------------*/

    //ВХОД
    private boolean isNickNameOrPasswordEmpty(User user) {
        // Null and empty are treated the same. Both fields are checked even when the first fails,
        // so each empty field gets its own message.
        boolean allHasError = false;
        if (user.getNickName() == null || TextUtils.isEmpty(user.getNickName())) {
            allHasError = true;
            if (iOnErrorLoginFragment != null) {
                iOnErrorLoginFragment.nicknameErrorValue(context.getString(R.string.sign_error_empty));
            }
        }
        if (user.getPassword() == null || TextUtils.isEmpty(user.getPassword())) {
            allHasError = true;
            if (iOnErrorLoginFragment != null) {
                iOnErrorLoginFragment.passwordErrorValue(context.getString(R.string.sign_error_empty));
            }
        }
        return allHasError;
    }

    //РЕГИСТРАЦИЯ
    private boolean isRegistrationFieldsEmpty(User user) {
        // Covers all six sign-up inputs. An empty field is reported here only, because each format
        // and matching check below skips empty values.
        boolean allHasError = false;
        if (user.getEmail() == null || TextUtils.isEmpty(user.getEmail())) {
            allHasError = true;
            if (iOnErrorLoginFragment != null) {
                iOnErrorLoginFragment.emailErrorValue(context.getString(R.string.sign_error_empty));
            }
        }
        if (user.getNickName() == null || TextUtils.isEmpty(user.getNickName())) {
            allHasError = true;
            if (iOnErrorLoginFragment != null) {
                iOnErrorLoginFragment.nicknameErrorValue(context.getString(R.string.sign_error_empty));
            }
        }
        if (user.getPassword() == null || TextUtils.isEmpty(user.getPassword())) {
            allHasError = true;
            if (iOnErrorLoginFragment != null) {
                iOnErrorLoginFragment.passwordErrorValue(context.getString(R.string.sign_error_empty));
            }
        }
        if (user.getRepeatPassword() == null || TextUtils.isEmpty(user.getRepeatPassword())) {
            allHasError = true;
            if (iOnErrorLoginFragment != null) {
                iOnErrorLoginFragment.passwordRepeatErrorValue(context.getString(R.string.sign_error_empty));
            }
        }
        if (user.getMainPass() == null || TextUtils.isEmpty(user.getMainPass())) {
            allHasError = true;
            if (iOnErrorLoginFragment != null) {
                iOnErrorLoginFragment.mainPasswordErrorValue(context.getString(R.string.sign_error_empty));
            }
        }
        if (user.getRepeatMainPassword() == null || TextUtils.isEmpty(user.getRepeatMainPassword())) {
            allHasError = true;
            if (iOnErrorLoginFragment != null) {
                iOnErrorLoginFragment.mainPasswordRepeatErrorValue(context.getString(R.string.sign_error_empty));
            }
        }
        return allHasError;
    }

    //ВОССТАНОВИТЬ ВХОД
    private boolean isForgotFieldsEmpty(User user) {
        // Same emptiness messages as sign-up minus the email and the repeated main password.
        boolean allHasError = false;
        if (user.getNickName() == null || TextUtils.isEmpty(user.getNickName())) {
            allHasError = true;
            if (iOnErrorLoginFragment != null) {
                iOnErrorLoginFragment.nicknameErrorValue(context.getString(R.string.sign_error_empty));
            }
        }
        if (user.getPassword() == null || TextUtils.isEmpty(user.getPassword())) {
            allHasError = true;
            if (iOnErrorLoginFragment != null) {
                iOnErrorLoginFragment.passwordErrorValue(context.getString(R.string.sign_error_empty));
            }
        }
        if (user.getRepeatPassword() == null || TextUtils.isEmpty(user.getRepeatPassword())) {
            allHasError = true;
            if (iOnErrorLoginFragment != null) {
                iOnErrorLoginFragment.passwordRepeatErrorValue(context.getString(R.string.sign_error_empty));
            }
        }
        if (user.getMainPass() == null || TextUtils.isEmpty(user.getMainPass())) {
            allHasError = true;
            if (iOnErrorLoginFragment != null) {
                iOnErrorLoginFragment.mainPasswordErrorValue(context.getString(R.string.sign_error_empty));
            }
        }
        return allHasError;
    }

    //**********ОШИБКИ***********

    //ОШИБКА ВАЛИДАЦИИ ЭЛ. ПОЧТЫ
    private boolean isEmailErrorCheck(User user) {
        String emailFormat = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        if ((user.getEmail() != null) && (!user.getEmail().isEmpty()) && (!Pattern.compile(emailFormat).matcher(user.getEmail()).find())) {
            if (iOnErrorLoginFragment != null) {
                iOnErrorLoginFragment.emailErrorValue(context.getString(R.string.sign_error_email));
            }
            return true;
        }
        return false;
    }

    //ОШИБКА ВАЛИДАЦИИ НИКА
    private boolean isNickNameErrorCheck(User user) {
        // Without the UNICODE_CHARACTER_CLASS flag, \w in Java covers only ASCII letters, digits
        // and underscore, so a nickname with Cyrillic or other non-ASCII letters fails. matches()
        // tests the whole string.
        String userNamePattern = "^[\\w\\d_]+$";
        if ((user.getNickName() != null) && (!user.getNickName().isEmpty())) {
            if (user.getNickName().matches(userNamePattern) == false) {
                //если в нике есть недопустимые символы (допустимы буквы, цифры и подчеркивание)
                if (iOnErrorLoginFragment != null) {
                    iOnErrorLoginFragment.nicknameErrorValue(context.getString(R.string.sign_error_username));
                }
                return true;
            }
            // Length is checked only after the character rule. For example, "abc_1" (five
            // characters) passes and "abcd" fails. Both failures send the same message.
            if (user.getNickName().length() < 5) {
                //минимально допустимо 5 символов
                if (iOnErrorLoginFragment != null) {
                    iOnErrorLoginFragment.nicknameErrorValue(context.getString(R.string.sign_error_username));
                }
                return true;
            }
        }
        return false;
    }
    //ошибка ника равного паролю

    private boolean isNicknameMatchesPassword(User user) {
        // The comparison is exact and case-sensitive: "Admin1" and "admin1" do not match. On a
        // match, the same message is sent to both the nickname and the password field.
        if ((user.getNickName() != null) && (user.getPassword() != null) &&
                (!TextUtils.isEmpty(user.getNickName())) && (!TextUtils.isEmpty(user.getPassword()))) {
            if (user.getNickName().equals(user.getPassword())) {
                if (iOnErrorLoginFragment != null) {
                    iOnErrorLoginFragment.nicknameErrorValue(context.getString(R.string.sign_error_nickname_matches_password));
                }
                if (iOnErrorLoginFragment != null) {
                    iOnErrorLoginFragment.passwordErrorValue(context.getString(R.string.sign_error_nickname_matches_password));
                }
                return true;
            }
        }
        return false;
    }

    //ОШИБКА ВАЛИДАЦИИ ПРИВАТНОГО ПАРОЛЯ
    private boolean isPasswordErrorCheck(User user) {
        // Rules run in a fixed order and the first failure returns. The order is: at least 8
        // characters, only ASCII letters and digits, at least one digit, and a mix of lower and
        // upper case. Each failure sends the same message.
        if ((user.getPassword() != null) && (!user.getPassword().isEmpty())) {
            String password = user.getPassword();
            String passwordPattern = "^[A-Za-z0-9]+$";
            if (password.length() < 8) {
                if (iOnErrorLoginFragment != null) {
                    iOnErrorLoginFragment.passwordErrorValue(context.getString(R.string.sign_error_password));
                }
                return true;
            }
            if (!Pattern.compile(passwordPattern).matcher(password).find()) {
                if (iOnErrorLoginFragment != null) {
                    iOnErrorLoginFragment.passwordErrorValue(context.getString(R.string.sign_error_password));
                }
                return true;
            }
            String passwordDigitPattern = "[0-9]";
            if (!Pattern.compile(passwordDigitPattern).matcher(password).find()) {
                if (iOnErrorLoginFragment != null) {
                    iOnErrorLoginFragment.passwordErrorValue(context.getString(R.string.sign_error_password));
                }
                return true;
            }
            // Since only ASCII letters and digits are left at this point, a string unchanged by
            // toLowerCase has no capital letter, and one unchanged by toUpperCase has no small
            // letter. For example, "abcdefg1" fails as all lowercase, "ABCDEFG1" fails as all
            // uppercase, and "Abcdefg1" passes.
            boolean lower = password.equals(password.toLowerCase());
            boolean upper = password.equals(password.toUpperCase());
            if (lower) {
                if (iOnErrorLoginFragment != null) {
                    iOnErrorLoginFragment.passwordErrorValue(context.getString(R.string.sign_error_password));
                }
                return true;
            }
            if (upper) {
                if (iOnErrorLoginFragment != null) {
                    iOnErrorLoginFragment.passwordErrorValue(context.getString(R.string.sign_error_password));
                }
                return true;
            }
        }
        return false;
    }

    //ОШИБКА ПОВТОРНОГО ВВОДА ПРИВАТНОГО ПАРОЛЯ
    private boolean isRepeatPasswordNotMatchesPassword(User user) {
        // Compares the repeat only when both values are non-empty; a missing repeat is left to the
        // emptiness checks. The message goes to the repeat field only.
        if ((user.getPassword() != null) && (user.getRepeatPassword() != null)
                && (!user.getPassword().isEmpty()) && (!user.getRepeatPassword().isEmpty())) {
            if (!user.getRepeatPassword().equals(user.getPassword())) {
                if (iOnErrorLoginFragment != null) {
                    iOnErrorLoginFragment.passwordRepeatErrorValue(context
                            .getString(R.string.sign_error_repeat_password));
                }
                return true;
            }
        }
        return false;
    }

    //ОШИБКА ВАЛИДАЦИИ МАСТЕРПАРОЛЯ
    private boolean isMainPasswordErrorCheck(User user) {
        // Same four rules and order as the private password, but the message goes to the main
        // password field. It reuses the private password's error text.
        if ((user.getMainPass() != null) && (!user.getMainPass().isEmpty())) {
            String mainPassword = user.getMainPass();
            if (mainPassword.length() < 8) {
                if (iOnErrorLoginFragment != null) {
                    iOnErrorLoginFragment.mainPasswordErrorValue(context.getString(R.string.sign_error_password));
                }
                return true;
            }
            String passwordPattern = "^[A-Za-z0-9]+$";
            if (!Pattern.compile(passwordPattern).matcher(mainPassword).find() ){
                if (iOnErrorLoginFragment != null) {
                    iOnErrorLoginFragment.mainPasswordErrorValue(context.getString(R.string.sign_error_password));
                }
                return true;
            }
            String mainPasswordDigitPattern = "[0-9]";
            if (!Pattern.compile(mainPasswordDigitPattern).matcher(mainPassword).find()) {
                if (iOnErrorLoginFragment != null) {
                    iOnErrorLoginFragment.mainPasswordErrorValue(context.getString(R.string.sign_error_password));
                }
                return true;
            }
            boolean lower = mainPassword.equals(mainPassword.toLowerCase());
            boolean upper = mainPassword.equals(mainPassword.toUpperCase());
            if (lower) {
                if (iOnErrorLoginFragment != null) {
                    iOnErrorLoginFragment.mainPasswordErrorValue(context.getString(R.string.sign_error_password));
                }
                return true;
            }
            if (upper) {
                if (iOnErrorLoginFragment != null) {
                    iOnErrorLoginFragment.mainPasswordErrorValue(context.getString(R.string.sign_error_password));
                }
                return true;
            }
        }
        return false;
    }

    //ОШИБКА ПОВТОРНОГО ВВОДА МАСТЕРПАРОЛЯ
    private boolean isRepeatMainPasswordNotMatchesMainPassword(User user) {
        // Like the private password repeat, this only compares non-empty values and reports on the
        // repeat field alone.
        if ((user.getMainPass() != null) && (user.getRepeatMainPassword() != null)
                && (!TextUtils.isEmpty(user.getMainPass())) && (!TextUtils.isEmpty(user.getRepeatMainPassword()))) {
            if (!user.getRepeatMainPassword().equals(user.getMainPass())) {
                if (iOnErrorLoginFragment != null) {
                    iOnErrorLoginFragment.mainPasswordRepeatErrorValue(context
                            .getString(R.string.sign_error_repeat_main_password));
                }
                return true;
            }
        }
        return false;
    }

    //ОШИБКА СОВПАДЕНИЯ МАСТЕРПАРОЛЯ С ПРИВАТНЫМ ПАРОЛЕМ
    private boolean isPasswordMatchesMainPassword(User user) {
        // A main password equal to the private password is reported on the main password field
        // only; the private password field gets no message from this check. In sign-up this runs
        // right after the main password format check, so its message is the later one.
        if ((user.getMainPass() != null) && (user.getPassword() != null) &&
                (!TextUtils.isEmpty(user.getMainPass())) && (!TextUtils.isEmpty(user.getPassword()))) {
            if (user.getMainPass().equals(user.getPassword())) {
                if (iOnErrorLoginFragment != null) {
                    iOnErrorLoginFragment.mainPasswordErrorValue(context.getString(R.string.sign_error_mainPassword_matches_password));
                }
                return true;
            }
        }
        return false;
    }
}
