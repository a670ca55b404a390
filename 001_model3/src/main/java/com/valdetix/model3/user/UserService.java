package com.valdetix.model3.user;

import java.util.List;
import java.util.Optional;

public interface UserService {

    Optional<User> findUser(int userID);

    List<User> getAllUsers();

    User addUser(User user);

    /**
     * @return the ID of the user working with the model, 0 if none
     */
    int getUserID();

    /**
     * Finds a user by abbreviation, ignoring case.
     */
    default Optional<User> findUserByAbr(String abr) {
        // A null abbreviation finds nobody. When several users match ignoring case, the first in
        // getAllUsers order wins.
        if (abr == null) {
            return Optional.empty();
        }
        return getAllUsers().stream()
                .filter(user -> abr.equalsIgnoreCase(user.getAbr()))
                .findFirst();
    }
}
