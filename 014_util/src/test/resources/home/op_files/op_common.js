var port = ':18443';
