-- Stand-in for the sign-in service outside this code, which owns users, their tokens and channels.
INSERT INTO Channel (id) VALUES (1), (2);
INSERT INTO Room (id, channel_id) VALUES (1, 1), (2, 1), (3, 2);
INSERT INTO users (id, token) VALUES (1, 'alice-token'), (2, 'bob-token'), (3, 'carol-token');
INSERT INTO users_Channel (User_id, channels_id) VALUES (1, 1), (1, 2), (2, 1), (2, 2), (3, 2);
