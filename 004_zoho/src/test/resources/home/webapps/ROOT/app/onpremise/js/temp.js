window.isCreatorUp='true';
