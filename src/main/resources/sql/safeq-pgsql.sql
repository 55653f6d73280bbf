-- PostgreSQL schema of the tables and functions that the tools read and write.
-- Load it into an empty database: psql -d <db> -f src/main/resources/sql/safeq-pgsql.sql

CREATE TABLE safeq_config (
	conf_key varchar(255) PRIMARY KEY,
	conf_value varchar(4000),
	conf_def_val varchar(4000)
);

CREATE TABLE smartq_validator (
	id bigserial PRIMARY KEY,
	version varchar(255)
);

-- Users; flag 0x8000 marks a group (role), 0x4000 an organisational unit (department, its number in
-- ou_id), 0x10000 a deleted row.
CREATE SEQUENCE users_id_seq;
CREATE TABLE users (
	id bigint PRIMARY KEY DEFAULT nextval('users_id_seq'),
	login varchar(256),
	name varchar(255),
	surname varchar(255),
	email varchar(255),
	homedir varchar(1024),
	ou_id bigint NOT NULL DEFAULT 0,
	flag integer NOT NULL DEFAULT 0,
	ext_id varchar(255),
	ext_name varchar(1024),
	sign varchar(255),
	descript varchar(255),
	passwd varchar(255),
	replicated integer NOT NULL DEFAULT 0
);
ALTER SEQUENCE users_id_seq OWNED BY users.id;
CREATE INDEX users_login_idx ON users (lower(login));
CREATE INDEX users_ext_id_idx ON users (ext_id);

-- The group that every user belongs to (lib.user.UserInfo.ROLE_EVERYONE).
INSERT INTO users (id, login, name, flag) VALUES (1, 'everyone', 'Everyone', 32768);
ALTER SEQUENCE users_id_seq RESTART WITH 101;

CREATE TABLE users_cards (
	id bigserial PRIMARY KEY,
	user_id bigint NOT NULL,
	card varchar(255) NOT NULL,
	replicated_card integer NOT NULL DEFAULT 0,
	replicated_card_from varchar(255),
	replicated_card_flag integer NOT NULL DEFAULT 0
);
CREATE INDEX users_cards_card_idx ON users_cards (card);

CREATE TABLE users_groups (
	user_id bigint NOT NULL,
	group_id bigint NOT NULL,
	creator integer NOT NULL DEFAULT 0,
	replicated_group integer NOT NULL DEFAULT 0,
	replicated_users_goups_from varchar(255)
);

CREATE TABLE users_aliases (
	id bigserial PRIMARY KEY,
	user_id bigint NOT NULL,
	alias varchar(256) NOT NULL,
	replicated_alias integer NOT NULL DEFAULT 0,
	replicated_alias_from varchar(255),
	replicated_alias_flag integer NOT NULL DEFAULT 0
);

-- Marks a user that its LDAP source no longer holds as deleted, drops the group relations and
-- aliases that the replication (creator) made, and with remove_cards = 1 the user's cards.
CREATE FUNCTION safeq_repair_users_alias_repl(p_user_id bigint, p_creator integer, p_remove_cards smallint)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	UPDATE users SET flag = flag | 65536 WHERE id = p_user_id;
	DELETE FROM users_groups WHERE user_id = p_user_id AND creator = p_creator;
	DELETE FROM users_aliases WHERE user_id = p_user_id AND replicated_alias_flag IN (10, 11);
	IF p_remove_cards = 1 THEN
		DELETE FROM users_cards WHERE user_id = p_user_id;
	END IF;
END;
$$;

-- Inserts the alias of a user, or stamps an existing one with its source and flag.
CREATE FUNCTION safeq_enh_insupd_usersaliases(p_user_id bigint, p_alias text, p_source text, p_flag integer)
RETURNS void LANGUAGE plpgsql AS $$
BEGIN
	UPDATE users_aliases SET replicated_alias_from = p_source, replicated_alias_flag = p_flag
		WHERE user_id = p_user_id AND alias = p_alias;
	IF NOT FOUND THEN
		INSERT INTO users_aliases (user_id, alias, replicated_alias_from, replicated_alias_flag)
			VALUES (p_user_id, p_alias, p_source, p_flag);
	END IF;
END;
$$;
