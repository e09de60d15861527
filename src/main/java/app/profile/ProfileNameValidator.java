package app.profile;

import app.dialogs.TextValidator;

/** A profile name must not be empty, nor the name of another profile. */
public class ProfileNameValidator implements TextValidator {

    @Override
    public boolean validate(String text) {
        String name = text.trim();
        if (name.isEmpty()) {
            return false;
        }
        return name.equalsIgnoreCase(Profile.getCurrent().getName()) || !ProfileManager.hasProfileNamed(name);
    }
}
