/*
 * Carries a backend user's profile both ways. The read-only id, photo and full name come from
 * answers, while the editable fields have setters so a form can fill them before sending.
 */
package br.com.ralvefen.common.models;

import java.util.Date;

/**
 * A user of the backend. Gson fills it from the snake_case JSON (full_name, nationwide_number...).
 */
public class AppUser {

    private long id;
    private String photo;
    private String fullName;
    private String firstName;
    private String lastName;
    private String nationwideNumber;
    private String email;
    private String phone;
    private String gender;
    /**
     * When read or written through WebService.GSON this uses the yyyy-MM-dd form, with no time
     * part.
     */
    private Date birthday;
    /**
     * Left null, it is left out of JSON written by Gson's default settings, as WebService.GSON is.
     */
    private String password;

    /**
     * No setters exist for id, photo and full name, so only deserialization fills them.
     */
    public long getId() { return id; }

    public String getPhoto() { return photo; }

    public String getFullName() { return fullName; }

    public String getFirstName() { return firstName; }
    public void setFirstName(String firstName) { this.firstName = firstName; }

    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }

    public String getNationwideNumber() { return nationwideNumber; }
    public void setNationwideNumber(String nationwideNumber) { this.nationwideNumber = nationwideNumber; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public String getGender() { return gender; }
    public void setGender(String gender) { this.gender = gender; }

    public Date getBirthday() { return birthday; }
    public void setBirthday(Date birthday) { this.birthday = birthday; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
}
