package com.valdetix.model3.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * In-memory users of a workspace, kept under their own IDs. A workspace has no logged-in user.
 */
public class UserServiceImpl implements UserService {

    private final Map<Integer, User> users = new TreeMap<>();

    @Override
    public Optional<User> findUser(int userID) {
        return Optional.ofNullable(users.get(userID));
    }

    @Override
    public List<User> getAllUsers() {
        return new ArrayList<>(users.values());
    }

    @Override
    public User addUser(User user) {
        // A user with the same ID replaces the stored one. No numbering is done, so ID 0 is stored
        // as 0.
        users.put(user.getUserID(), user);
        return user;
    }

    @Override
    public int getUserID() {
        return 0;
    }
}
