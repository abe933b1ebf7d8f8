package com.dorrovia.android.itelmobile.validation;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorrovia.android.itelmobile.metadata.Screen;

/**
 * A simple container for storing the information required to use a
 * {@link InputValidationScreenDescriptor}
 *
 */
public class SimpleInputValidationScreenDescriptor implements InputValidationScreenDescriptor {
  protected String screenIdentifier;
  protected String screenTitle;
  protected Class<?> activityClass;
  protected Bundle activityExtras;
  protected Screen screen;

  /**
   * Create a new descriptor to hold information about an Input Validation Screen
   *
   * @param screenIdentifier - an identifier that can be used to identify the screen uniquely
   * @param screenTitle - a title for the screen which can be used for display purposes
   * @param activityClass - the class for the activity which should be used to display the screen
   * @param activityExtras - the extras to pass to the activity
   * @param screen - the screen metadata
   */
  public SimpleInputValidationScreenDescriptor(String screenIdentifier,
                                               String screenTitle,
                                               Class<?> activityClass,
                                               Bundle activityExtras,
                                               Screen screen) {
    this.screenIdentifier = screenIdentifier;
    this.screenTitle = screenTitle;
    this.activityClass = activityClass;
    this.activityExtras = activityExtras;
    this.screen = screen;
  }

  @Override
  public String getValidatedScreenIdentifier() {
    return this.screenIdentifier;
  }

  @Override
  public String getValidatedScreenTitle() {
    return this.screenTitle;
  }

  @Override
  public Class<?> getValidatedScreenActivityClass() {
    return this.activityClass;
  }

  @Override
  public Bundle getValidatedScreenActivityExtras() {
    return this.activityExtras;
  }

  @Override
  public Screen getScreen() {
    return this.screen;
  }

  /**
   * Only the identifier and title take part in hashing, matching equals(). Two descriptors that
   * differ only in activity class, extras or screen metadata are equal and hash alike.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result
             + ((this.screenIdentifier == null) ? 0 : this.screenIdentifier.hashCode());
    result = prime * result + ((this.screenTitle == null) ? 0 : this.screenTitle.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    SimpleInputValidationScreenDescriptor other = (SimpleInputValidationScreenDescriptor) obj;
    if (this.screenIdentifier == null) {
      if (other.screenIdentifier != null) {
        return false;
      }
    } else if (!this.screenIdentifier.equals(other.screenIdentifier)) {
      return false;
    }
    if (this.screenTitle == null) {
      if (other.screenTitle != null) {
        return false;
      }
    } else if (!this.screenTitle.equals(other.screenTitle)) {
      return false;
    }
    return true;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order (identifier, title, activity class, extras, screen) must match the read
    // order in createFromParcel. A mismatch would put values into the wrong fields.
    dest.writeString(this.screenIdentifier);
    dest.writeString(this.screenTitle);
    // Class is Serializable, so the activity class goes through writeSerializable. Screen is
    // written the same way, so it must stay Serializable for this to compile.
    dest.writeSerializable(this.activityClass);
    dest.writeBundle(this.activityExtras);
    dest.writeSerializable(this.screen);
  }

  public static final Parcelable.Creator<SimpleInputValidationScreenDescriptor> CREATOR = new Parcelable.Creator<SimpleInputValidationScreenDescriptor>() {

    @Override
    public SimpleInputValidationScreenDescriptor[] newArray(int size) {
      return new SimpleInputValidationScreenDescriptor[size];
    }

    @Override
    public SimpleInputValidationScreenDescriptor createFromParcel(Parcel source) {
      // Reads happen in the same order as writeToParcel writes, since a Parcel is read
      // sequentially.
      return new SimpleInputValidationScreenDescriptor(
          source.readString(),
          source.readString(),
          (Class<?>) source.readSerializable(),
          source.readBundle(getClass().getClassLoader()),
          (Screen) source.readSerializable());
    }
  };

}
